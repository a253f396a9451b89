/*
 * Per-user settings and app state: registration and EULA flags, blocking options, sync and
 * notification times, server URLs, contact details and a table of Spam records keyed by phone
 * number. getUrl chooses between the debug and normal server URL according to the debug flag. Some
 * getters replace a null field with a default when it is read and store that default. The number
 * table keys each Spam by its getNumber() value at the moment it is added.
 */
package net.solmenex.mobile.model;

import java.util.Hashtable;

public class UserBean {
	private boolean debug = false;
	private String version = "";
	private boolean registered;
	/**
	 * Starts at 0, while lastNotificationTime and lastSyncTime below start at the construction
	 * time in milliseconds.
	 */
	private long lastHealthCheckUpTime = 0;
	private boolean dnd=false;
	private boolean block_un_private = false;
	/**
	 * block_known and block_no default to true, and the other blocking flags default to false.
	 */
	private boolean block_known = true;
	private boolean block_no = true;
	private boolean block_msg= false;
	private boolean eula_excepted=false;
	private long lastNotificationTime =  System.currentTimeMillis();
	private long lastSyncTime =  System.currentTimeMillis();
	private boolean zip_request=false;
	private boolean zip_response=true;
	

	private boolean userInfoProvided;
	private String email ="";
	private String phone ="";
	private String name ="";
	
	
	
	/**
	 * Starts at 24 * 60, which is 1440.
	 */
	private int frequency=24 * 60;
	
	/**
	 * Keys come from Spam.getNumber(), which never returns null. Looking up or removing a null
	 * number throws NullPointerException because Hashtable rejects null keys.
	 */
	private Hashtable<String, Spam> endCallNumberMap = new Hashtable<String, Spam>();
	private float percentage=0;
	private String lastUpdateGblTime="";
	private String url = "https://server.example/";
	private String debugUrl = "https://server.example/";
	private String imagePath = "";
	private int counter = 0;
	private int index=1;
	
	
	public long getLastHealthCheckUpTime() {
		return lastHealthCheckUpTime;
	}
	public void setLastHealthCheckUpTime(long lastHealthCheckUpTime) {
		this.lastHealthCheckUpTime = lastHealthCheckUpTime;
	}
	
	public String getVersion() {
		// setVersion accepts null, so the getter repairs it to "" and keeps that value in the
		// field.
		if(version == null) {
			version = "";
		}
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
		
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isRegistered() {
		return registered;
	}
	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	public boolean isBlock_un_private() {
		return block_un_private;
	}
	public void setBlock_un_private(boolean block_un_private) {
		this.block_un_private = block_un_private;
	}
	public boolean isBlock_known() {
		return block_known;
	}
	public void setBlock_known(boolean block_known) {
		this.block_known = block_known;
	}
	public boolean isBlock_no() {
		return block_no;
	}
	public void setBlock_no(boolean block_no) {
		this.block_no = block_no;
	}
	public boolean isBlock_msg() {
		return block_msg;
	}
	public void setBlock_msg(boolean block_msg) {
		this.block_msg = block_msg;
	}
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	public boolean isZip_request() {
		return zip_request;
	}
	public void setZip_request(boolean zip_request) {
		this.zip_request = zip_request;
	}
	public boolean isZip_response() {
		return zip_response;
	}
	public void setZip_response(boolean zip_response) {
		this.zip_response = zip_response;
	}
	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public long getLastNotificationTime() {
		return lastNotificationTime;
	}
	public void setLastNotificationTime(long lastNotificationTime) {
		this.lastNotificationTime = lastNotificationTime;
	}
	
	public boolean isEula_excepted() {
		return eula_excepted;
	}
	public void setEula_excepted(boolean eula_excepted) {
		this.eula_excepted = eula_excepted;
	}
	
	public boolean isNumberPresent(String number)
	{
		return endCallNumberMap.containsKey(number);
	}
	
	public Spam getSpam(String number)
	{
		return endCallNumberMap.get(number);
	}
	
	public void addEndCallNumber(Spam spam)
	{
		// A Spam whose number matches an existing key replaces the earlier entry. If the Spam's
		// number changes after it is added, it stays under the old key.
		endCallNumberMap.put(spam.getNumber(),spam);
	}
	
	public void removeEndCallNumber(String number)
	{
		// Removing a number that is not present leaves the table unchanged.
		endCallNumberMap.remove(number);
	}
	public boolean isDnd() {
		return dnd;
	}
	public void setDnd(boolean dnd) {
		this.dnd = dnd;
	}
	public float getPercentage() {
		return percentage;
	}
	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}
	public String getLastUpdateGblTime() {
		return lastUpdateGblTime;
	}
	public void setLastUpdateGblTime(String lastUpdateGblTime) {
		this.lastUpdateGblTime = lastUpdateGblTime;
	}
	public boolean isUserInfoProvided() {
		return userInfoProvided;
	}
	public void setUserInfoProvided(boolean userInfoProvided) {
		this.userInfoProvided = userInfoProvided;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getDebugUrl() {
		// A null set through setDebugUrl is replaced by the default server URL the next time it is
		// read.
		if(debugUrl == null) {
			debugUrl = "https://server.example/";
		}
		return debugUrl;
	}

	public void setDebugUrl(String debugUrl) {
		this.debugUrl = debugUrl;
	}
	public String getUrl() {
		// With debug on, this returns the null-repaired debug URL. With debug off, it returns url
		// as stored, which setUrl does not check for null.
		return isDebug() ? getDebugUrl() : url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getImagePath() {
		// Like getVersion, the getter turns a stored null into "" and keeps it.
		if(imagePath == null) {
			imagePath = "";
		}
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getCounter() {
		return counter;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}

}

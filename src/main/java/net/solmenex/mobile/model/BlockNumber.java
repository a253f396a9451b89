package net.solmenex.mobile.model;

import net.solmenex.mobile.utils.Util;

/**
 * One blocked number, in the user's list (local) or the server's (global), and one caller-ID
 * lookup. The providers query it by the field names id, number, deleted, local, synced, showId and
 * timestamp.
 */
public class BlockNumber {

	/**
	 * id and timestamp both start at the creation time; the id moves past the last one given out,
	 * because the providers replace a stored number with the same id and the sync stores a whole
	 * server list within a few milliseconds. Every id comes from newId(), replaced rows' too.
	 */
	private long id = newId();
	private long timestamp = System.currentTimeMillis();
	/**
	 * The filtered number (the last ten digits); visibleNumber keeps the text as given.
	 */
	private String number = "";
	private String visibleNumber = "";
	private String name = "";
	private String notes = "";
	private boolean deleted = false;
	private boolean local = true;
	private boolean synced = false;
	private boolean spam = false;
	private int showId = 0;
	private int af = 0;
	private int type = 0;

	private static long lastId = 0;

	public static synchronized long newId() {
		lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		return lastId;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getNumber() {
		return number;
	}
	public String getVisibleNumber() {
		return visibleNumber;
	}
	/**
	 * Also sets number to the filtered digits, the form the providers and the call log match on.
	 */
	public void setVisibleNumber(String visibleNumber) {
		this.visibleNumber = visibleNumber;
		this.number = Util.filterNumber(visibleNumber);
	}
	/**
	 * The number as the server gets it: the country-code part, then the ten digits.
	 */
	public String getServerNumber() {
		return Util.filterCC(visibleNumber) + number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public boolean isLocal() {
		return local;
	}
	public void setLocal(boolean local) {
		this.local = local;
	}
	public boolean isSynced() {
		return synced;
	}
	public void setSynced(boolean synced) {
		this.synced = synced;
	}
	public boolean isSpam() {
		return spam;
	}
	public void setSpam(boolean spam) {
		this.spam = spam;
	}
	public int getShowId() {
		return showId;
	}
	public void setShowId(int showId) {
		this.showId = showId;
	}
	public int getAf() {
		return af;
	}
	public void setAf(int af) {
		this.af = af;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}

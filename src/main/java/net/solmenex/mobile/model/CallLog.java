package net.solmenex.mobile.model;

import net.solmenex.mobile.utils.Util;

/**
 * One blocked call, stored through CallLogProvider and sent to the server by the sync.
 */
public class CallLog {

	/**
	 * id and timestamp both start at the creation time.
	 */
	private long id = System.currentTimeMillis();
	private long timestamp = System.currentTimeMillis();
	private String visibleNumber = "";
	private boolean privateNumber = false;
	private boolean deleted = false;
	private boolean synced = false;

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
	public String getVisibleNumber() {
		return visibleNumber;
	}
	public void setVisibleNumber(String visibleNumber) {
		this.visibleNumber = visibleNumber;
	}
	public boolean isPrivateNumber() {
		return privateNumber;
	}
	public void setPrivateNumber(boolean privateNumber) {
		this.privateNumber = privateNumber;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public boolean isSynced() {
		return synced;
	}
	public void setSynced(boolean synced) {
		this.synced = synced;
	}
	/**
	 * The number as the server gets it: the country-code part, then the ten digits.
	 */
	public String getServerNumber() {
		return Util.filterCC(visibleNumber) + Util.filterNumber(visibleNumber);
	}
}

/*
 * A plain value holder. The constructor fixes name, number, duration, date, status, contact id and
 * the name-found flag, and none of these has a setter. The blocked and private-number flags, id,
 * timestamp and call-log id are filled in afterwards through their setters.
 */
package net.solmenex.mobile.model;

/**
 * One row of the call history: a call from the device's call log, or a stored blocked call.
 */
public class CallLogModel {

	private String name;
	private String number;
	private long duration;
	private String date;
	/**
	 * The call type: 1 incoming, 2 outgoing, 3 missed; 0 for a blocked call.
	 */
	private int status;
	private long contactId;
	private boolean namePresent;
	/**
	 * Both flags start false because the constructor never sets them, so a blocked or private row
	 * needs its setter called.
	 */
	private boolean blocked;
	private boolean privatenumber;
	/**
	 * id, timestamp and callLogId stay 0 until their setters are called.
	 */
	private long id;
	private long timestamp;
	private int callLogId;

	public CallLogModel(String name, String number, long duration, String date, int status, long contactId, boolean namePresent) {
		this.name = name;
		this.number = number;
		this.duration = duration;
		this.date = date;
		this.status = status;
		this.contactId = contactId;
		this.namePresent = namePresent;
	}

	public String getName() {
		return name;
	}
	public String getNumber() {
		return number;
	}
	public long getDuration() {
		return duration;
	}
	public String getDate() {
		return date;
	}
	public int getStatus() {
		return status;
	}
	public boolean isNamePresent() {
		return namePresent;
	}
	public boolean isBlocked() {
		return blocked;
	}
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	public boolean isPrivatenumber() {
		return privatenumber;
	}
	public void setPrivatenumber(boolean privatenumber) {
		this.privatenumber = privatenumber;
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
	public int getCallLogId() {
		return callLogId;
	}
	public void setCallLogId(int callLogId) {
		this.callLogId = callLogId;
	}
}

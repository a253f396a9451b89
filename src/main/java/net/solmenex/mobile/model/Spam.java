/*
 * Serializable record of one reported call: the caller's number, the call duration, boolean flags
 * classifying the call and the caller's conduct, free-text comments and a table of
 * question-to-answer responses. SpamProvider stores these in db4o, queries them by id and sorts
 * them by timestamp, and both fields default to the creation time in milliseconds. The copy
 * constructor copies the number, the comments and a subset of the flags. The copy gets its own new
 * id, timestamp and local time and an empty response table.
 */
package net.solmenex.mobile.model;

import java.io.Serializable;
import java.util.Hashtable;

import net.solmenex.mobile.utils.Util;

public class Spam implements Serializable {
	
	private boolean telemarketer= false;
	private boolean debtCollector= false;
	private boolean wrongNumber= false;
	private boolean multicall= false;
	/**
	 * Left to Java's default of false, like repeatCall and doNoAsk.
	 */
	private boolean dontShowScreen;
	private boolean repeatCall;
	
	/**
	 * Starts empty, and setNumber replaces it with the joined result of the two Util helpers, so
	 * the field is never null.
	 */
	private String number = "";
	private long duration = 0;
	
	
	/**
	 * Read and written only through getGmt_time and setGmt_time, and it starts at the construction
	 * time.
	 */
	private long local_time =  System.currentTimeMillis();
		
	private boolean bankLender=false;
	private boolean numberGiven=false;
	private boolean consentGiven=false;
	private boolean robodialing=false;
	private boolean callingTooOften=false;
	private boolean callingAtWork=false;
	private boolean callingFamily=false;
	private boolean lying=false;
	private boolean doNoAsk;
	
	private long timestamp =  System.currentTimeMillis();
	/**
	 * There is no setter, so the id stays fixed for the object's life, and SpamProvider deletes by
	 * matching this value. Objects built within the same millisecond get equal ids.
	 */
	private long id  = System.currentTimeMillis();
	private String coments="";
	
	private boolean collection=false;
	private boolean chargingFees=false;
	 /**
	  * Public and returned as the live table by getResponseMap, so callers can change it directly.
	  * Hashtable rejects null keys and values.
	  */
	 public Hashtable<String, Boolean> responseMap = new Hashtable<String, Boolean>();
	 
	public boolean isTelemarketer() {
		return telemarketer;
	}
	public void setTelemarketer(boolean telemarketer) {
		this.telemarketer = telemarketer;
	}
	public boolean isDebtCollector() {
		return debtCollector;
	}
	public void setDebtCollector(boolean debtCollector) {
		this.debtCollector = debtCollector;
	}
	public boolean isWrongNumber() {
		return wrongNumber;
	}
	public void setWrongNumber(boolean wrongNumber) {
		this.wrongNumber = wrongNumber;
	}
	public boolean isMulticall() {
		return multicall;
	}
	public void setMulticall(boolean multicall) {
		this.multicall = multicall;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		// Both helpers receive the raw argument, and the country-code part goes in front.
		// A null from filterCC becomes the text "null".
		this.number = Util.filterCC(number) + Util.filterNumber(number);
	}
	public boolean isNumberGiven() {
		return numberGiven;
	}
	public void setNumberGiven(boolean numberGiven) {
		this.numberGiven = numberGiven;
	}
	public boolean isConsentGiven() {
		return consentGiven;
	}
	public void setConsentGiven(boolean consentGiven) {
		this.consentGiven = consentGiven;
	}
	public boolean isRobodialing() {
		return robodialing;
	}
	public void setRobodialing(boolean robodialing) {
		this.robodialing = robodialing;
	}
	public boolean isCallingTooOften() {
		return callingTooOften;
	}
	public void setCallingTooOften(boolean callingTooOften) {
		this.callingTooOften = callingTooOften;
	}
	public boolean isCallingAtWork() {
		return callingAtWork;
	}
	public void setCallingAtWork(boolean callingAtWork) {
		this.callingAtWork = callingAtWork;
	}
	public boolean isCallingFamily() {
		return callingFamily;
	}
	public void setCallingFamily(boolean callingFamily) {
		this.callingFamily = callingFamily;
	}
	public boolean isLying() {
		return lying;
	}
	public void setLying(boolean lying) {
		this.lying = lying;
	}
	
	public Spam(){}
	
	/**
	 * The number is copied as stored and does not go through setNumber again, so it is not
	 * filtered a second time.
	 */
	public Spam(Spam spam)
	{
		this.telemarketer = spam.telemarketer;
		this.debtCollector= spam.debtCollector;
		this.multicall = spam.multicall;
		this.number = spam.number;
		this.coments= spam.coments;

		this.numberGiven= spam.numberGiven;
		this.consentGiven= spam.consentGiven;
		this.robodialing= spam.robodialing;
		this.callingTooOften= spam.callingTooOften;
		this.callingAtWork= spam.callingAtWork;
		this.callingFamily= spam.callingFamily;
		this.lying= spam.lying;
	}
	
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public boolean isDoNoAsk() {
		return doNoAsk;
	}

	public void setDoNoAsk(boolean doNoAsk) {
		this.doNoAsk = doNoAsk;
	}
	public boolean isCollection() {
		return collection;
	}
	public void setCollection(boolean collection) {
		this.collection = collection;
	}
	public boolean isChargingFees() {
		return chargingFees;
	}
	public void setChargingFees(boolean chargingFees) {
		this.chargingFees = chargingFees;
	}
	public void setBankLender(boolean bankLender) {
		this.bankLender = bankLender;
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isBankLender() {
		return bankLender;
	}
	public boolean isDontShowScreen() {
		return dontShowScreen;
	}
	public void setDontShowScreen(boolean dontShowScreen) {
		this.dontShowScreen = dontShowScreen;
	}
	public Hashtable<String, Boolean> getResponseMap() {
		return responseMap;
	}
	/**
	 * The boolean is boxed on insertion, and a null question throws NullPointerException because
	 * Hashtable rejects null keys.
	 */
	public void putResponse(String question, boolean response) {
		this.responseMap.put(question, response);
	}
	public void setComents(String coments) {
		this.coments = coments;
	}
	public String getComents() {
		return coments;
	}
	public boolean isRepeatCall() {
		return repeatCall;
	}
	public void setRepeatCall(boolean repeatCall) {
		this.repeatCall = repeatCall;
	}
	
	/**
	 * Whatever setGmt_time last stored is returned unchanged; no time-zone conversion happens
	 * here.
	 */
	public long getGmt_time() {
		return local_time;
	}
	public void setGmt_time(long gmt_time) {
		this.local_time = gmt_time;
	}
}

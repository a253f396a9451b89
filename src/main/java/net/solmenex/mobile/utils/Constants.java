/*
 * Shared constants as interface fields, which Java makes public, static and final: flags,
 * whitelisted numbers, action codes, site and server addresses, web service names, analytics event
 * names and intent strings.
 */
package net.solmenex.mobile.utils;

public interface Constants {
	final static boolean AVOID_VALIDATION = true;
	final static boolean DEBUG_ENABLED = false;

	final static String[] WHITELIST_NUMBERS = new String[] { "5550100001",
			"5550100002", "5550100003" };
	
	/**
	 * Three distinct action codes, 0, 1 and 2; any code that tells them apart relies on the values
	 * staying unique.
	 */
	final static int REPORT = 0;
	final static int BLOCK = 1;
	final static int LOOK_UP = 2;
	
	final static String weburl = "http://www.app.example/terms-of-service/";
	final static String helpUrl = "http://www.app.example/faq/";
	
	/**
	 * The id parameter matches the R package com.taldemex. SwipeForm opens this URL after
	 * the rate popup.
	 */
	final static String Play_store_url = "https://play.google.com/store/apps/details?id=com.taldemex";
	
	final static String share_url = "http://www.app.example/share/";
	

	public static interface Webservice {
		
		/**
		 * BASE_URL ends with a slash, while the service names below have none.
		 */
		final static String BASE_URL = "https://server.app.example/"; //Server url.
		final static String MAIN_URL = "http://www.app.example/approute.html"; //Main Url.
		
		final static String API_PATH_LOOKUP_NUMBER = "lookupNumber";
		final static String API_PATH_REPORT_SPAM = "reportSpam";
		final static String API_PATH_ADD_LOGS = "addBlockCallLogs";
		final static String API_HEALTH_CHECKUP = "healthCheckup";
		final static String API_CHECK_IN = "checkIn";
		final static String UPDATE_USER = "updateUserInfo";
		final static String LAW_SUIT_SUMMARY = "getLawSuitSummary";
		final static String GET_GBL = "getGbl";
		final static String PBL_ACTION = "pblAction";
	}
	
	public static interface Flurry {
		final static String API_KEY = "YOUR_FLURRY_API_KEY";
		
		/**
		 * Each event's value is the same as its constant's name. SettingActivity logs EVT_HELP and
		 * EVT_ABOUT, and SwipeForm logs EVT_RATE.
		 */
		final static String EVT_SETTINGS = "EVT_SETTINGS";
		final static String EVT_BLOCK_CALL_HISTORY = "EVT_BLOCK_CALL_HISTORY";
		final static String EVT_CALL_HISTORY = "EVT_CALL_HISTORY";
		final static String EVT_BLOCK = "EVT_BLOCK";
		final static String EVT_REPORT = "EVT_REPORT";
		final static String EVT_LOOKUP = "EVT_LOOKUP";
		final static String EVT_ABOUT = "EVT_ABOUT";
		final static String EVT_HELP = "EVT_HELP";
		final static String EVT_RATE = "EVT_RATE";
		final static String EVT_SHARE = "EVT_SHARE";
		
	}
	
	public static interface AF {
		int DISCONNECT = 1;
		int PICK_DISCONNECT = 2;
	}
	
	public static interface IntentString {
		/**
		 * An action string for a refresh intent and the name of a status key.
		 */
		public final static String REFRESH_ACTION = "intent_refresh_action";
		public final static String STATUS = "status";
	}
}

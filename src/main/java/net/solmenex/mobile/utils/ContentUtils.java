/*
 * Looks up phone numbers in the contacts provider and reads the device call log into model
 * objects. The four lookup helpers each run the same PhoneLookup filter query and differ only in
 * what they take from the result: a flag, a list of rows, the first display name or the first _ID.
 * readCallLogs walks the call log newest first and, for rows without a cached name, calls
 * getContactName, remembering each answer in a per-call table so a number is queried at most once.
 * No state is kept between calls.
 */
package net.solmenex.mobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Hashtable;

import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLogModel;

public class ContentUtils {
	
  /**
   * Gives true when the phone-number filter returns at least one row; a null or empty number gives
   * false without any query.
   */
  public static boolean contactExists(Context context, String number) {
   boolean res=false;
   /// number is the phone number
   if (number != null && number.length()!=0) {
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
    try {
     if (cur.moveToFirst()) {
      res=true;
     }
    } finally {
     if (cur != null)
      cur.close();
    }
  
   }
   return res;
  }
  
  
  /**
   * Builds one BlockNumber per matching row, in cursor order: the formatted NUMBER (column 1),
   * DISPLAY_NAME (column 2) and the current time. Null, empty or unmatched numbers give an empty
   * list.
   */
  public static ArrayList<BlockNumber> loadContacts(Context context, String number) {
	   /// number is the phone number
	   ArrayList<BlockNumber> numberlist = new ArrayList<BlockNumber>();
	   if (number != null && number.length()!=0) {
	    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
	    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
	    try {
	     if (cur.moveToFirst()) {
	    	do {
	    	 BlockNumber bn = new BlockNumber();
	    	 bn.setVisibleNumber(Util.formatPhoneNumber(cur.getString(1)));
	    	 bn.setName(cur.getString(2));
	    	 bn.setTimestamp(System.currentTimeMillis());
	    	 numberlist.add(bn);
		      } while (cur.moveToNext());
	     }
	    } finally {
	     if (cur != null)
	      cur.close();
	    }
	  
	   }
	   return numberlist;
	  }
  
/**
 * Has three outcomes: the first match's display name, null for a non-empty number with no match,
 * and an empty string for a null or empty number, so callers must test for both null and empty.
 */
public static String getContactName(Context context, String number) {
	String name = null;
   /// number is the phone number
   if (number != null && number.length()!=0) {
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
    try {
     if (cur.moveToFirst()) {
    	
    	 name = cur.getString(2);
    	 
     }
    } finally {
     if (cur != null)
      cur.close();
    }
  
    return name;
   }
   return "";
  }
  
/**
 * Returns the first match's _ID (column 0), or 0 both for no match and for a null or empty number,
 * so 0 means no contact.
 */
public static long getContactId(Context context, String number) {
	long id = 0l;
   /// number is the phone number
   if (number != null && number.length()!=0) {
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
    try {
     if (cur.moveToFirst()) {
    	
    	 id = cur.getLong(0);
    	 
     }
    } finally {
     if (cur != null)
      cur.close();
    }
  
    return id;
   }
   return 0;
  }
  
  
	/**
	 * Returns at most max_logs entries, newest first, skipping rows whose _ID is at or above
	 * lastId unless lastId is 0; with lastId 120 only ids below 120 come back, so the last id of
	 * one page fetches the next. The count is checked after adding, so a max_logs of 0 still
	 * yields one entry. Synchronized on the class.
	 */
	public synchronized static ArrayList<CallLogModel> readCallLogs(Context context,
			int lastId, int max_logs) {		
		
		int cnt = 0;
		
		ArrayList<CallLogModel> callLogs = new ArrayList<CallLogModel>();
		
		Hashtable<String,String> numberMap = new Hashtable<String, String>();
		
		Cursor c = context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, null, null, null,
				CallLog.Calls.DATE + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				
				int _id = c.getInt(c.getColumnIndex(CallLog.Calls._ID));
				if ((lastId!=0) && (_id>=lastId)) continue;
				
				String num = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
				String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
				int callType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
				long timestamp = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
				// This reads the call-log row's own _ID column, the same value as _id, which is
				// what CallLogModel gets as contact id.
				long contactid = c.getLong(c.getColumnIndex(CallLog.Calls._ID));
				
				String dateStr = Util.getDateTime(timestamp);
		    	
				boolean contactExists = false;
		    	
	            // Without a cached name, each number is looked up in contacts once per call.
	            // numberMap also caches the formatted-number fallback, so unknown numbers are not
	            // queried again; a cached name other than that fallback is a contact's.
	            if ((name==null) || (name.length()==0)){
	            	if (numberMap.containsKey(num)) {
	            		name = numberMap.get(num);
	            		contactExists = !name.equals(Util.formatPhoneNumber(num));
	            	} else {		            	
	            		name = getContactName(context, num);
	            		if ((name==null) || (name.length()==0)) name = Util.formatPhoneNumber(num); else contactExists = true;
	            		numberMap.put(num, name);
	            	}		            	
	            }
	            else contactExists = true;
	            
	            boolean privatenumber = false;
	            
	            // A number starting with '-' is shown as a private number with an empty number
	            // string; the name lookup above already ran with the raw value.
	            if (num.startsWith("-")) {
	            	name = "Private Number";
	            	privatenumber = true;
	            	num = "";
	            }
	            
	            CallLogModel callLogModel = new CallLogModel(name, num, duration, dateStr, callType , contactid, contactExists);
	            callLogModel.setTimestamp(timestamp);
	            callLogModel.setCallLogId(_id);
	            callLogModel.setPrivatenumber(privatenumber);
	            
				callLogs.add(callLogModel);
				
				cnt++;
				
				if (cnt>=max_logs) break;
			}
			c.close();
		}

		return callLogs;
	}

}

/*
 * Stand-in for the Facebook SDK's AppEventsLogger: a small substitute for the outside Facebook
 * library, which no registry here serves. It only logs locally and sends nothing over the network.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		Log.d(TAG, "activateApp");
	}
}

/*
 * Restarts SyncService whenever this receiver gets a broadcast, after writing a notice to logcat
 * and to BuiltInLogger2.
 */
package net.solmenex.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.solmenex.mobile.utils.BuiltInLogger2;

public class RestartServiceSensor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(RestartServiceSensor.class.getSimpleName(),
				"Service Stops! Oooooooooooooppppssssss!!!!");
		BuiltInLogger2.addLog(context,
				"Service Stops! Oooooooooooooppppssssss!!!!");
		// startService is issued on every broadcast, whatever action the intent carries.
		context.startService(new Intent(context, SyncService.class));
	}

}

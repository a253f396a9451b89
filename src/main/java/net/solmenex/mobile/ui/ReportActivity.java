package net.solmenex.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the spam report screens. Each step finishes on the local "finish_functional"
 * broadcast, so cancel in any step closes the whole report flow.
 */
public abstract class ReportActivity extends BaseForm {

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_functional"));
		super.onCreate(icicle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	protected void closeFunctionalForm() {
		Intent i = new Intent("finish_functional");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}

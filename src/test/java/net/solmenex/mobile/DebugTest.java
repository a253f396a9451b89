/*
 * Checks the hidden way into debug mode and the debug form. Fourteen taps on CashIcon in
 * CallLogActivity start nothing; the fifteenth starts DebugForm and sets the stored user's debug
 * flag. The form shows the stored debug URL and frequency and stores each zip toggle on click. On
 * save it stores the URL and frequency, sends one bcgc_sync local broadcast and finishes.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.taldemex.R;

import java.util.ArrayList;
import java.util.List;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.DebugForm;

import org.junit.Test;

/**
 * The debug form, opened by 15 taps on the cash icon.
 */
public class DebugTest extends AppTestCase {

	@Test
	public void fifteenTapsOpenTheDebugForm() {
		CallLogActivity activity = start(CallLogActivity.class);
		for (int i = 0; i < 14; i++)
			click(activity, R.id.CashIcon);
		// Nothing has been started after fourteen taps, and debug mode is still off.
		assertNull(nextStarted());
		assertFalse(user().isDebug());
		click(activity, R.id.CashIcon);
		assertEquals(DebugForm.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(user().isDebug());
	}

	@Test
	public void debugFormStoresItsSettingsAndForcesASync() {
		debugUser();
		final List<Intent> syncs = new ArrayList<Intent>();
		// Collects every bcgc_sync local broadcast, so the save can be checked to send exactly
		// one.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncs.add(intent);
			}
		}, new IntentFilter("bcgc_sync"));
		DebugForm form = start(DebugForm.class);
		assertEquals(serverUrl(), text(form.getWindow().getDecorView(), R.id.textView));
		// The frequency field shows the stored value, 1440, before any change.
		assertEquals("1440", text(form.getWindow().getDecorView(), R.id.TextFieldFrequency));

		// The zip toggles are stored at once.
		click(form, R.id.checkBoxreq);
		click(form, R.id.checkBoxres);
		// Each click is saved immediately: the request flag reads true and the response flag
		// false, with no save pressed.
		assertTrue(user().isZip_request());
		assertFalse(user().isZip_response());

		((EditText) form.findViewById(R.id.textView)).setText("http://127.0.0.1:1/");
		((EditText) form.findViewById(R.id.TextFieldFrequency)).setText("30");
		// Checking the sync box is what makes the save send the bcgc_sync broadcast.
		click(form, R.id.syncCheckBoxres);
		click(form, R.id.btn_save);
		assertEquals(1, syncs.size());
		UserBean user = user();
		assertEquals("http://127.0.0.1:1/", user.getDebugUrl());
		assertEquals(30, user.getFrequency());
		// The zip request setting stored earlier survives the save.
		assertTrue(user.isZip_request());
		assertTrue(form.isFinishing());
	}
}

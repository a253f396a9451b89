/*
 * Lets a tester edit the saved UserBean's debug URL, a frequency, and the two zip flags for
 * request and response. The zip checkboxes change the bean and store it as soon as they are
 * tapped. The save button writes the URL and frequency, can send a local "bcgc_sync" broadcast,
 * stores the bean and closes the screen.
 */
package net.solmenex.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldemex.R;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.utils.Util;

public class DebugForm extends BaseForm implements View.OnClickListener {

	private UserBean bean = null;

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.activity_debug);

		// Loaded once; the checkbox handler and the save button both change and store this same
		// instance.
		bean = UserBeanProvider.getInstance(this).load();

		EditText debugText = ((EditText) findViewById(R.id.textView));
		debugText.setText(bean.getUrl());

		findViewById(R.id.checkBoxreq).setOnClickListener(this);
		findViewById(R.id.checkBoxres).setOnClickListener(this);

		EditText et = ((EditText) findViewById(R.id.TextFieldFrequency));
		et.setText(String.valueOf(bean.getFrequency()));

		// Sets the checkbox views from the stored flags.
		updateState(R.id.checkBoxreq, bean.isZip_request());
		updateState(R.id.checkBoxres, bean.isZip_response());

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String debugUrl = getEditFieldValue(R.id.textView);
				Util.hideKeyBoard(DebugForm.this);
				bean.setDebugUrl(debugUrl);
				// An empty frequency, or one that is not a whole number in int range, keeps the
				// previous value.
				String frequencyString = getEditFieldValue(R.id.TextFieldFrequency).trim();
				if (frequencyString.length() > 0) {
					try {
						bean.setFrequency(Integer.parseInt(frequencyString));
					} catch (NumberFormatException e) {
					}
				}

				CheckBox checkBox = (CheckBox) findViewById(R.id.syncCheckBoxres);
				if (checkBox.isChecked()) {
					// Sent only when the sync checkbox is ticked; receivers registered with
					// LocalBroadcastManager for "bcgc_sync" get it.
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("bcgc_sync"));
				}
				UserBeanProvider.getInstance(DebugForm.this).store(bean);
				DebugForm.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.checkBoxreq:
			case R.id.checkBoxres:
				// The shared case uses the id to pick which flag to flip.
				if (v.getId() == R.id.checkBoxreq) {
					bean.setZip_request(!bean.isZip_request());
				}
				if (v.getId() == R.id.checkBoxres) {
					bean.setZip_response(!bean.isZip_response());
				}
				// Stored before the view updates, so the flag is kept even if save is never
				// pressed.
				UserBeanProvider.getInstance(this).store(bean);
				updateState(v.getId(), (v.getId() == R.id.checkBoxreq) ? bean.isZip_request() : bean.isZip_response());
				break;
		}
	}
}

/*
 * Edits the user's email, name and phone. create fills the fields from the stored UserBean. Submit
 * hides the keyboard and runs save, which validates the input and sends an UPDATE_USER request
 * with the device uuid. When that request succeeds, onTaskOk copies the field values into the
 * stored bean, marks the user info as provided and shows a thank-you alert whose button closes the
 * screen.
 */
package net.solmenex.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taldemex.R;

import java.util.Hashtable;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.popup.AlertPopup;
import net.solmenex.mobile.utils.Constants.Webservice;
import net.solmenex.mobile.utils.DeviceUuidFactory;
import net.solmenex.mobile.utils.Util;

import org.json.JSONObject;

public class MyContactInfoForm extends BaseForm implements AlertPopup.IAlertListener {

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.acivity_contactinfo);

		UserBean userBean = UserBeanProvider.getInstance(this).load();

		EditText et = (EditText) findViewById(R.id.eMailAddressField);
		et.setText(userBean.getEmail());

		et = (EditText) findViewById(R.id.feildNameText);
		et.setText(userBean.getName());

		et = (EditText) findViewById(R.id.phoneNoField);
		et.setText(userBean.getPhone());

		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Util.hideKeyBoard(MyContactInfoForm.this);
				save();
			}
		});
	}

	private void save() {
		// Only the email is trimmed; phone and name are sent as typed.
		String emailStr = getEditFieldValue(R.id.eMailAddressField).trim();
		String phoneStr = getEditFieldValue(R.id.phoneNoField);
		String nameStr = getEditFieldValue(R.id.feildNameText);

		// The email is checked first, so only one error shows at a time.
		if ((emailStr.length() == 0) || (!Util.isValidEmail(emailStr))) {
			setInputError((EditText) findViewById(R.id.eMailAddressField), getTextById(R.string.validEmail));
		} else if ((phoneStr.length() == 0) || (phoneStr.length() < 10)) {
			setInputError((EditText) findViewById(R.id.phoneNoField), getTextById(R.string.validPhone));
		} else { // If email and phone is valid
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("R", Webservice.UPDATE_USER);
			properties.put("phone", phoneStr);
			properties.put("email", emailStr);
			properties.put("name", nameStr);
			properties.put("uuid", new DeviceUuidFactory(this).getDeviceUuid().toString());
			executeRequest(0, Webservice.UPDATE_USER, null, properties, true);
		}

	}

	@Override
	protected void onTaskOk(int id, Object tag, JSONObject jObject) throws Exception {
		switch (id) {
			case 0:
				// Saves what is in the fields now, not anything from the reply, and only after the
				// server has accepted the request.
				UserBean userBean = UserBeanProvider.getInstance(this).load();
				String emailStr = getEditFieldValue(R.id.eMailAddressField).trim();
				String phoneStr = getEditFieldValue(R.id.phoneNoField);
				String nameStr = getEditFieldValue(R.id.feildNameText);

				userBean.setEmail(emailStr);
				userBean.setPhone(phoneStr);
				userBean.setName(nameStr);

				userBean.setUserInfoProvided(true);

				UserBeanProvider.getInstance(this).store(userBean);

				// Passing this makes onButtonPressed the alert's listener, so any button closes
				// the form.
				showAlert(getTextById(R.string.thankyou), this);

				break;
		}

	}

	@Override
	public void onButtonPressed(int index) {
		finish();
	}
}

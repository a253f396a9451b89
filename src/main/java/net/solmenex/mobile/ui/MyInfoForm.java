/*
 * Follows the same contact-details flow as MyContactInfoForm over a different layout. Fields are
 * prefilled from the stored UserBean, and save validates the email, then the phone. An accepted
 * UPDATE_USER request copies the fields into the stored bean and marks the user info as provided.
 * Here the submit button does not hide the keyboard, and success closes the screen at once without
 * an alert.
 */
package net.solmenex.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taldemex.R;

import java.util.Hashtable;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.utils.Constants.Webservice;
import net.solmenex.mobile.utils.DeviceUuidFactory;
import net.solmenex.mobile.utils.Util;

import org.json.JSONObject;

public class MyInfoForm extends BaseForm {

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.activity_user_info);

		UserBean userBean = UserBeanProvider.getInstance(this).load();

		EditText et = (EditText) findViewById(R.id.TextFieldEmail);
		et.setText(userBean.getEmail());

		et = (EditText) findViewById(R.id.TextFieldName);
		et.setText(userBean.getName());

		et = (EditText) findViewById(R.id.TextFieldNumber);
		et.setText(userBean.getPhone());

		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
	}

	private void save() {
		// The email is trimmed before checking and sending; phone and name are not.
		String emailStr = getEditFieldValue(R.id.TextFieldEmail).trim();
		String phoneStr = getEditFieldValue(R.id.TextFieldNumber);
		String nameStr = getEditFieldValue(R.id.TextFieldName);

		if ((emailStr.length() == 0) || (!Util.isValidEmail(emailStr))) {
			setInputError((EditText) findViewById(R.id.TextFieldEmail),
					getTextById(R.string.validEmail));
		} else if ((phoneStr.length() == 0) || (phoneStr.length() < 10)) {
			setInputError((EditText) findViewById(R.id.TextFieldNumber),
					getTextById(R.string.validPhone));
		} else {    // If email and phone is valid
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("R", Webservice.UPDATE_USER);
			properties.put("phone", phoneStr);
			properties.put("email", emailStr);
			properties.put("name", nameStr);
			// The uuid from DeviceUuidFactory is sent with the update, as in the other forms'
			// requests.
			properties.put("uuid", new DeviceUuidFactory(this).getDeviceUuid().toString());
			executeRequest(0, Webservice.UPDATE_USER, null, properties, true);
		}
	}

	@Override
	protected void onTaskOk(int id, Object tag, JSONObject jObject)
			throws Exception {
		switch (id) {
			case 0:
				// The bean is reloaded and filled from the fields only on success, so the stored
				// details change only after the server accepts them.
				UserBean userBean = UserBeanProvider.getInstance(this).load();
				String emailStr = getEditFieldValue(R.id.TextFieldEmail).trim();
				String phoneStr = getEditFieldValue(R.id.TextFieldNumber);
				String nameStr = getEditFieldValue(R.id.TextFieldName);

				userBean.setEmail(emailStr);
				userBean.setPhone(phoneStr);
				userBean.setName(nameStr);

				userBean.setUserInfoProvided(true);

				UserBeanProvider.getInstance(this).store(userBean);

				finish();
				break;
		}
	}
}

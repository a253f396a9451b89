package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.taldemex.R;

import java.io.IOException;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.MyContactInfoForm;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Util;

import org.junit.Test;

/**
 * BaseForm.onTaskFinished, where every form's server reply arrives: "200" goes to onTaskOk,
 * "1601" and other statuses alert, "1501" is only logged, a failed request alerts a network error and
 * an unreadable reply its error.
 */
public class BaseFormTest extends AppTestCase {

	@Test
	public void onTaskFinishedHandlesEachReply() throws Exception {
		MyContactInfoForm form = start(MyContactInfoForm.class);

		form.onTaskFinished(null, 0, null, null, reply("1501", "Invalid auth key"));
		idleFor2s();
		assertNull(popup());
		assertTrue(BuiltInLogger2.logsText(app).contains(": Invalid auth key error\n"));

		form.onTaskFinished(null, 0, null, null, reply("1601", "Too many"));
		idleFor2s();
		assertEquals(form.getString(R.string.maxAttemptReached), alert());

		form.onTaskFinished(null, 0, null, null, reply("400", "Missing field phone"));
		idleFor2s();
		assertEquals("Missing field phone", alert());

		// A reply that is not JSON, as from a wrong server address.
		UserBean zipped = new UserBean();
		zipped.setZip_request(user().isZip_response());
		form.onTaskFinished(null, 0, null, null, Util.compress("Service Unavailable", zipped));
		idleFor2s();
		assertTrue(alert().startsWith("org.json.JSONException"));

		form.onTaskFinished(null, 0, null, new IOException("404"), null);
		idleFor2s();
		assertEquals(form.getString(R.string.networkError), alert());
		assertFalse(user().isUserInfoProvided());

		((EditText) form.findViewById(R.id.eMailAddressField)).setText("me@mail.example");
		((EditText) form.findViewById(R.id.phoneNoField)).setText("2125550100");
		form.onTaskFinished(null, 0, null, null, reply("200", "OK"));
		idleFor2s();
		UserBean user = user();
		assertTrue(user.isUserInfoProvided());
		assertEquals("me@mail.example", user.getEmail());
		assertEquals("2125550100", user.getPhone());
		assertEquals(form.getString(R.string.thankyou), alert());
	}

	/**
	 * A server reply as it arrives: deflated, since the user asks for zipped responses.
	 */
	private byte[] reply(String status, String message) throws Exception {
		UserBean zipped = new UserBean();
		zipped.setZip_request(user().isZip_response());
		String json = "{\"messages\":{\"s\":\"" + status + "\",\"m\":\"" + message + "\"},\"body\":{}}";
		return Util.compress(json, zipped);
	}

	private String alert() {
		return text(popup().getContentView(), R.id.topText);
	}
}

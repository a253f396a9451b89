/*
 * Drives the contact-info form through the shared test base. Each submission fills the email, name
 * and phone fields and clicks submit, then the test checks the stored user, the popup text or the
 * field errors. A valid submission marks the user as having given info, stores the trimmed values,
 * shows the thank-you popup whose OK closes the form, and fills a newly started form. Invalid
 * fields are refused before any request is made, and a request the server cannot answer leaves the
 * stored user unchanged.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.taldemex.R;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.MyContactInfoForm;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * My info: the email and phone checks, then updateUserInfo on the server, stored only on
 * success.
 */
public class MyInfoTest extends AppTestCase {

	private static EditText field(MyContactInfoForm form, int id) {
		return (EditText) form.findViewById(id);
	}

	/**
	 * Sets all three fields before each click, so every call overwrites what an earlier submit
	 * left, which lets one form be reused for several attempts.
	 */
	private static void submit(MyContactInfoForm form, String email, String name, String phone) {
		field(form, R.id.eMailAddressField).setText(email);
		field(form, R.id.feildNameText).setText(name);
		field(form, R.id.phoneNoField).setText(phone);
		click(form, R.id.submit_btn);
	}

	@Test
	public void infoIsSentStoredAndThanked() {
		debugUser();
		MyContactInfoForm form = start(MyContactInfoForm.class);
		// The spaces around the email show that it is stored trimmed, as the assertions below
		// expect.
		submit(form, " bob@example.com ", "Bob Smith", "(212) 555-0100");

		UserBean user = user();
		assertTrue(user.isUserInfoProvided());
		assertEquals("bob@example.com", user.getEmail());
		assertEquals("Bob Smith", user.getName());
		assertEquals("(212) 555-0100", user.getPhone());
		assertEquals(form.getString(R.string.thankyou), text(popup().getContentView(), R.id.topText));
		click(popup().getContentView(), R.id.btn_OK);
		assertTrue(form.isFinishing());
		// Opened again, the form shows what is stored.
		assertEquals("bob@example.com", field(start(MyContactInfoForm.class), R.id.eMailAddressField).getText().toString());
	}

	@Test
	public void badEmailOrPhoneIsRefusedAndAFailedRequestStoresNothing() {
		debugUser();
		MyContactInfoForm form = start(MyContactInfoForm.class);
		// Both an empty email and one with no domain suffix must put the same validEmail error on
		// the email field.
		for (String email : new String[] { "", "bob@example" }) {
			submit(form, email, "Bob", "2125550100");
			assertEquals(form.getString(R.string.validEmail), String.valueOf(field(form, R.id.eMailAddressField).getError()));
		}
		// With a valid email, a seven-digit phone isolates the phone check.
		submit(form, "bob@example.com", "Bob", "555-0100");
		assertEquals(form.getString(R.string.validPhone), String.valueOf(field(form, R.id.phoneNoField).getError()));
		// Nothing was sent: no wait dialog, nothing stored.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(user().isUserInfoProvided());

		// The server cannot be reached: the network error alert, and nothing stored.
		server.stop();
		submit(form, "bob@example.com", "Bob", "2125550100");
		// The request fails off the main thread, so the alert is only read after idleFor2s.
		idleFor2s();
		assertEquals(form.getString(R.string.networkError), text(popup().getContentView(), R.id.topText));
		assertFalse(user().isUserInfoProvided());
		assertEquals("", user().getEmail());
	}
}

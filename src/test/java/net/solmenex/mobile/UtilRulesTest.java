/*
 * Checks Util's phone number helpers against literal examples and FileUtils.changeExtension on a
 * name without a dot. It drives CallerIdActivity's add button to show which numbers the screen
 * rejects and which it sends to lookup. It also round-trips Util.compress and decompress under
 * each setting of the user's zip flags.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.taldemex.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.InflaterInputStream;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.net.HttpRequest;
import net.solmenex.mobile.ui.CallerIdActivity;
import net.solmenex.mobile.utils.FileUtils;
import net.solmenex.mobile.utils.Util;

import org.junit.Test;

/**
 * The rules under the row actions, caller ID and the sync: Util's number rules with Caller ID's
 * check of a number, and the request / reply compression; FileUtils' renaming.
 */
public class UtilRulesTest extends AppTestCase {

	@Test
	public void numberRulesAndCallerIdCheck() {
		// filterNumber keeps only digits and drops a leading country code 1, so "+1 (212)
		// 555-0100" gives 2125550100, and null gives an empty string.
		assertEquals("2125550100", Util.filterNumber("+1 (212) 555-0100"));
		assertEquals("5550100", Util.filterNumber("555-0100"));
		assertEquals("", Util.filterNumber(null));
		// filterCC gives the digits after a leading plus, an empty string when there is no plus,
		// and null for null.
		assertEquals("1", Util.filterCC("+1 (212) 555-0100"));
		assertEquals("44", Util.filterCC("+44 2079 460958"));
		assertEquals("", Util.filterCC("212-555-0100"));
		assertNull(Util.filterCC(null));
		// Only the empty code and "1" count as valid here; "44" and null do not.
		assertTrue(Util.isValidCountryCode(""));
		assertTrue(Util.isValidCountryCode("1"));
		assertFalse(Util.isValidCountryCode("44"));
		assertFalse(Util.isValidCountryCode(null));
		// Ten digits become "(212) 555-0100", eleven digits starting with 1 gain a "+1 " prefix,
		// and a seven-digit number stays as given.
		assertEquals("(212) 555-0100", Util.formatPhoneNumber("212.555.0100"));
		assertEquals("+1 (212) 555-0100", Util.formatPhoneNumber("12125550100"));
		assertEquals("555-0100", Util.formatPhoneNumber("555-0100"));

		debugUser();
		CallerIdActivity activity = start(CallerIdActivity.class);
		// A digit short, eleven without the leading 1, twelve: each gives the alert.
		for (String number : new String[] { "212555010", "22125550100", "312125550100" }) {
			((EditText) activity.findViewById(R.id.TextField)).setText(number);
			click(activity, R.id.btnAdd);
			idleFor2s();
			View alert = popup().getContentView();
			// The number is the assertion message, so a failure names the input that was not
			// rejected.
			assertEquals(number, activity.getString(R.string.Valid_number), text(alert, R.id.topText));
			// OK closes the alert before the next number is typed.
			click(alert, R.id.btn_OK);
		}
		// Eleven with the leading 1 passes the check and is looked up (the server knows no name).
		((EditText) activity.findViewById(R.id.TextField)).setText("1 212 555 0100");
		click(activity, R.id.btnAdd);
		idleFor2s();
		// This number passes the check, so the popup reports the lookup result instead of the
		// invalid-number alert.
		assertEquals(activity.getString(R.string.nameNotFound), text(popup().getContentView(), R.id.topText));
	}

	@Test
	public void aNameWithoutAnExtensionKeepsItsNameWhenOneIsForced() throws Exception {
		// The file has no dot in its name, so ".png" is added to the whole name, giving
		// "photo.png".
		File file = new File(app.getFilesDir(), "photo");
		file.createNewFile();
		assertEquals("photo.png", FileUtils.changeExtension(file, ".png").getName());
	}

	@Test
	public void compressAndDecompressFollowTheUserSwitches() throws Exception {
		// The non-ASCII letter makes the test catch any encoding other than UTF-8.
		String text = "{\"name\":\"Zoë\"}";
		byte[] plain = text.getBytes("UTF-8");
		UserBean user = new UserBean();
		user.setZip_request(true);
		// With zip_request set, compress returns zlib data that InflaterInputStream turns back
		// into the UTF-8 bytes; with it cleared, it returns the plain UTF-8 bytes.
		byte[] sent = Util.compress(text, user);
		assertArrayEquals(plain, HttpRequest.readStream(new InflaterInputStream(new ByteArrayInputStream(sent))));
		user.setZip_request(false);
		assertArrayEquals(plain, Util.compress(text, user));

		// decompress inflates only when zip_response is set, so the deflated bytes come back as
		// the text; with it cleared, plain bytes are decoded directly.
		user.setZip_response(true);
		assertEquals(text, Util.decompress(sent, user));
		user.setZip_response(false);
		assertEquals(text, Util.decompress(plain, user));
	}
}

/*
 * Covers CallerIdActivity. A number comes from the "number" extra, or is typed into the field and
 * submitted with btnAdd. It is matched against device contacts first; otherwise it is sent to the
 * AppServer, and a name found there is saved in LookUpNumberProvider and listed as history. Tests
 * give the server a name by posting a pblAction request from another device uuid. A third test
 * fills the lookup store directly and checks that load returns only the 50 newest entries.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taldemex.R;

import java.util.ArrayList;

import net.solmenex.mobile.db.lookup.LookUpNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.ui.CallerIdActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Caller ID: contacts first, else the server's lookupNumber, kept in the lookup history.
 */
public class CallerIdTest extends AppTestCase {

	/**
	 * A second device id, so the seeding request comes from a device other than the app under
	 * test.
	 */
	private static final String OTHER_UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";

	/**
	 * Another device puts the number with a name on its block list, in the app's own request shape,
	 * so the server knows the name.
	 */
	private void seedServerName(String phone, String name) throws Exception {
		// R inside each number entry names the action "addpbl"; post separately puts the endpoint
		// name "pblAction" under R on the outer payload.
		JSONObject number = new JSONObject().put("R", "addpbl").put("phone", phone).put("name", name);
		JSONObject reply = post("pblAction", OTHER_UUID, new JSONObject().put("numbers", new JSONArray().put(number)));
		// "200" under messages.s means the server accepted the entry.
		assertEquals("200", reply.getJSONObject("messages").getString("s"));
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static void lookUp(CallerIdActivity activity, String number) {
		EditText field = (EditText) activity.findViewById(R.id.TextField);
		field.setText(number);
		click(activity, R.id.btnAdd);
	}

	@Test
	public void serverNameIsStoredListedAndDeleted() throws Exception {
		// The debug URL sends the app's lookup requests to the AppServer started for this test.
		debugUser();
		seedServerName("2125550100", "Acme Loans");
		CallerIdActivity activity = start(CallerIdActivity.class,
				new Intent(app, CallerIdActivity.class).putExtra("number", "2125550100"));
		View root = activity.getWindow().getDecorView();
		// The extra fills the field, and the lookup runs during start with no button press.
		assertEquals("2125550100", text(root, R.id.TextField));
		assertEquals(activity.getString(R.string.find_name_his), text(root, R.id.find_history_tv));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Acme Loans", text(row(list, 0), R.id.nameTV));
		// The number column shows the number formatted, even though it was passed in plain.
		assertEquals("(212) 555-0100", text(row(list, 0), R.id.PhoneNo));
		assertEquals("Acme Loans", LookUpNumberProvider.getInstance(app).load().get(0).getName());

		click(row(list, 0), R.id.btn_delete);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(LookUpNumberProvider.getInstance(app).load().isEmpty());
	}

	@Test
	public void contactsComeFirstAndUnknownNumberGivesAlert() {
		debugUser();
		addContact("Bob Smith", "(312) 555-0111");
		CallerIdActivity activity = start(CallerIdActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// The contact is found although the typed number uses dashes and the stored one uses
		// parentheses; a contact hit is listed but not saved to history.
		lookUp(activity, "312-555-0111");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob Smith", text(row(list, 0), R.id.nameTV));
		assertTrue(LookUpNumberProvider.getInstance(app).load().isEmpty());

		lookUp(activity, "4155550122");
		// The "not found" alert is posted with a delay, so only idleFor2s shows it.
		idleFor2s();
		assertEquals(activity.getString(R.string.nameNotFound), text(popup().getContentView(), R.id.topText));
		assertEquals(activity.getString(R.string.find_name_his_not_found),
				text(activity.getWindow().getDecorView(), R.id.find_history_tv));
		assertTrue(LookUpNumberProvider.getInstance(app).load().isEmpty());
	}

	@Test
	public void historyKeepsThe50Newest() {
		LookUpNumberProvider provider = LookUpNumberProvider.getInstance(app);
		for (int i = 0; i < 3; i++)
			provider.store(entry(i));
		// The clock moves on, so the next 50 are newer than the first three.
		long old = System.currentTimeMillis();
		// Spins until the millisecond changes, so entries 3 to 52 are stored at a later time than
		// entries 0 to 2.
		while (System.currentTimeMillis() == old)
			Thread.yield();
		for (int i = 3; i < 53; i++)
			provider.store(entry(i));

		// The check runs twice to show that a second load returns the same 50 entries.
		for (int pass = 0; pass < 2; pass++) {
			ArrayList<BlockNumber> kept = provider.load();
			assertEquals(50, kept.size());
			for (BlockNumber number : kept)
				assertTrue(number.getId() >= 3);
		}
	}

	private static BlockNumber entry(int i) {
		BlockNumber number = new BlockNumber();
		number.setId(i);
		// Entries 0 to 52 get the numbers 2125550100 to 2125550152.
		number.setVisibleNumber(String.valueOf(2125550100L + i));
		number.setName("Caller " + i);
		return number;
	}
}

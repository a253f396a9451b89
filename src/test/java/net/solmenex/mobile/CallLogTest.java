/*
 * Exercises CallLogActivity over its two tabs. The device tab reads the registered call-log and
 * contacts providers and loads more rows as the list scrolls. The blocked tab lists entries from
 * the app's CallLogProvider store and supports deleting one entry and clearing all of them. Rows
 * are built straight from the adapter and checked through their text, view visibility and each
 * icon's drawable resource. Further tests cover the launch extras, which start ToastActivity and
 * AlertActivity or select the blocked tab, and the menu items that appear only for debug users.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.taldemex.R;

import java.util.ArrayList;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLog;
import net.solmenex.mobile.model.CallLogModel;
import net.solmenex.mobile.ui.AlertActivity;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.ToastActivity;
import net.solmenex.mobile.utils.ContentUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * The call log's two tabs and how it is opened.
 */
public class CallLogTest extends AppTestCase {

	static View row(CallLogActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	static int icon(View row, int id) {
		// Reads, through the drawable's Robolectric shadow, the resource id it was created from,
		// so it can be compared with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int count(CallLogActivity activity) {
		return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
	}

	/**
	 * The number may be stored formatted or plain; the first test blocks "(212) 555-0102" and
	 * expects the row for the plain 2125550102 call to show the blocked badge.
	 */
	void block(String number) {
		BlockNumber blocked = new BlockNumber();
		blocked.setVisibleNumber(number);
		BlockNumberProvider.getInstance(app).store(blocked, true);
	}

	@Test
	public void deviceTabPagesTheCallLogWithNamesIconsAndBadges() {
		// The base time is one hour back, so the 17 calls fall between 60 and 44 minutes ago and
		// none lies in the future.
		long now = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 14; i++)
			addCall(String.format("31255501%02d", i), null, Calls.MISSED_TYPE, now + i * 60000, 0);
		// A number of "-1" comes back as the "Private Number" row.
		addCall("-1", null, Calls.INCOMING_TYPE, now + 14 * 60000, 5);
		addCall("2125550102", "Bob", Calls.OUTGOING_TYPE, now + 15 * 60000, 5);
		addCall("2125550101", null, Calls.INCOMING_TYPE, now + 16 * 60000, 5);
		addContact("Ann Smith", "(212) 555-0101");
		block("(212) 555-0102");

		CallLogActivity activity = start(CallLogActivity.class);
		assertTrue(activity.findViewById(R.id.tab_callHistory).isSelected());
		assertEquals(View.GONE, activity.findViewById(R.id.ClearHistory).getVisibility());
		// The first load shows 15 of the 17 calls.
		assertEquals(15, count(activity));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A scroll with first position 0 loads nothing more, while a scroll with first position 10
		// and five rows visible loads the remaining two.
		activity.onScroll(list, 0, 15, 15);
		idle();
		assertEquals(15, count(activity));
		activity.onScroll(list, 10, 5, 15);
		idle();
		assertEquals(17, count(activity));

		// Rows are newest first: Ann's call at +16 minutes, then Bob at +15, then the private call
		// at +14.
		View ann = row(activity, 0);
		assertEquals("Ann Smith", text(ann, R.id.nameTV));
		// The number row shows the contact's formatting, not the call's plain 2125550101.
		assertEquals("(212) 555-0101", text(ann, R.id.numberTV));
		assertEquals(R.drawable.icon_incoming, icon(ann, R.id.CallType));
		assertEquals(View.GONE, ann.findViewById(R.id.blocked).getVisibility());
		assertEquals(View.VISIBLE, ann.findViewById(R.id.detailIcon).getVisibility());
		assertEquals(View.GONE, ann.findViewById(R.id.deleteIcon).getVisibility());
		View bob = row(activity, 1);
		// Bob's name comes from the call's cached name, since he is not a contact.
		assertEquals("Bob", text(bob, R.id.nameTV));
		assertEquals(R.drawable.icon_outgoing, icon(bob, R.id.CallType));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.blocked).getVisibility());
		View hidden = row(activity, 2);
		assertEquals("Private Number", text(hidden, R.id.nameTV));
		assertEquals(View.GONE, hidden.findViewById(R.id.detailIcon).getVisibility());
		for (int i = 3; i < 17; i++) {
			View missed = row(activity, i);
			// The missed calls come out newest first: i=3 gives 16-3=13, that is "(312) 555-0113",
			// the last one added, and i=16 gives 00, the first.
			assertEquals(String.format("(312) 555-01%02d", 16 - i), text(missed, R.id.nameTV));
			assertEquals(R.drawable.icon_misscall, icon(missed, R.id.CallType));
		}
	}

	@Test
	public void aContactCallingTwiceWithoutACachedNameIsKnownOnBothRows() {
		long now = System.currentTimeMillis();
		addCall("2125550101", null, Calls.INCOMING_TYPE, now - 60000, 5);
		addCall("2125550101", null, Calls.MISSED_TYPE, now, 0);
		addContact("Ann Smith", "2125550101");
		// Both calls carry no cached name, so both rows must get the contact match.
		ArrayList<CallLogModel> calls = ContentUtils.readCallLogs(app, 0, 10);
		assertEquals(2, calls.size());
		assertTrue(calls.get(0).isNamePresent());
		assertTrue(calls.get(1).isNamePresent());
	}

	@Test
	public void blockedTabListsStoredLogsDeletesOneAndClears() {
		long now = System.currentTimeMillis();
		// The three stored entries have ids 1 to 3 with rising times; the entry with an empty
		// number is flagged private.
		storeLog(1, now - 3000, "2125550101", false);
		storeLog(2, now - 2000, "", true);
		storeLog(3, now - 1000, "3125550100", false);
		addContact("Ann Smith", "2125550101");
		block("3125550100");

		CallLogActivity activity = start(CallLogActivity.class);
		click(activity, R.id.tab_BlockedCallHistory);
		assertTrue(activity.findViewById(R.id.tab_BlockedCallHistory).isSelected());
		assertFalse(activity.findViewById(R.id.tab_callHistory).isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ClearHistory).getVisibility());
		// Newest first: id 3 (the blocked number, shown formatted), then id 2 (private), then id 1
		// (named from contacts).
		assertEquals(3, count(activity));
		View spammer = row(activity, 0);
		assertEquals("(312) 555-0100", text(spammer, R.id.nameTV));
		assertEquals(R.drawable.icon_bloocked, icon(spammer, R.id.CallType));
		assertEquals(View.VISIBLE, spammer.findViewById(R.id.blocked).getVisibility());
		assertEquals(View.VISIBLE, spammer.findViewById(R.id.deleteIcon).getVisibility());
		// On this tab the rows offer delete instead of the detail icon that device-tab rows show.
		assertEquals(View.GONE, spammer.findViewById(R.id.detailIcon).getVisibility());
		assertEquals("Private Number", text(row(activity, 1), R.id.nameTV));
		assertEquals("Ann Smith", text(row(activity, 2), R.id.nameTV));

		// Deleting row 1 removes id 2, and the store still returns the remaining ids in the list's
		// newest-first order: 3, then 1.
		click(row(activity, 1), R.id.deleteIcon);
		assertEquals(2, count(activity));
		ArrayList<CallLog> left = CallLogProvider.getInstance(app).load();
		assertEquals(2, left.size());
		assertEquals(3, left.get(0).getId());
		assertEquals(1, left.get(1).getId());

		// Clear History empties both the adapter and the store.
		click(activity, R.id.ClearHistory);
		assertEquals(0, count(activity));
		assertTrue(CallLogProvider.getInstance(app).load().isEmpty());
		click(activity, R.id.tab_callHistory);
		assertEquals(View.GONE, activity.findViewById(R.id.ClearHistory).getVisibility());
	}

	@Test
	public void switchingBackBeforeTheBlockedListLoadsShowsOnlyTheDeviceLog() {
		addCall("2125550101", null, Calls.INCOMING_TYPE, System.currentTimeMillis(), 5);
		storeLog(1, System.currentTimeMillis(), "3125550100", false);
		CallLogActivity activity = start(CallLogActivity.class);
		// performClick without idle leaves the blocked tab's load pending. After switching back
		// and idling, that late result must not replace the device list, or the stored 3125550100
		// entry would show.
		activity.findViewById(R.id.tab_BlockedCallHistory).performClick();
		click(activity, R.id.tab_callHistory);
		assertEquals(1, count(activity));
		assertEquals("(212) 555-0101", text(row(activity, 0), R.id.nameTV));
	}

	void storeLog(long id, long time, String number, boolean hidden) {
		CallLog log = new CallLog();
		log.setId(id);
		log.setTimestamp(time);
		log.setVisibleNumber(number);
		log.setPrivateNumber(hidden);
		CallLogProvider.getInstance(app).store(log);
	}

	@Test
	public void entryExtrasOpenToastReportOrBlockedTabAndDebugUsersGetTheLongerMenu() {
		// The message extra and the ?phone= link each lead to a separate start.
		Intent open = new Intent(app, CallLogActivity.class).putExtra("message", "Spam call blocked")
				.setData(Uri.parse("bcgc://calllog?phone=2125550100"));
		CallLogActivity activity = start(CallLogActivity.class, open);
		// Both are recorded; Robolectric hands back the latest first.
		Intent report = nextStarted();
		Intent toast = nextStarted();
		assertEquals(ToastActivity.class.getName(), toast.getComponent().getClassName());
		assertEquals("Spam call blocked", toast.getStringExtra("message"));
		assertEquals(AlertActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("2125550100", report.getStringExtra("incoming_number"));
		assertTrue(report.getLongExtra("timestamp", 0) > 0);
		// Exactly two starts were recorded.
		assertNull(nextStarted());

		// A fresh menu is used for each check, so items from the first call can't carry over into
		// the second.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.About));
		assertNull(menu.findItem(R.id.debug));
		assertNull(menu.findItem(R.id.SendLog));
		// The same activity, with no restart, reads the stored debug flag when it builds the menu
		// again.
		debugUser();
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.debug));
		assertNotNull(menu.findItem(R.id.SendLog));

		storeLog(1, System.currentTimeMillis(), "2125550100", false);
		// Times taken before and after the start bound the stored last-notification time.
		long before = System.currentTimeMillis();
		CallLogActivity notified = start(CallLogActivity.class,
				new Intent(app, CallLogActivity.class).putExtra("notification", true));
		assertTrue(notified.findViewById(R.id.tab_BlockedCallHistory).isSelected());
		assertFalse(notified.findViewById(R.id.tab_callHistory).isSelected());
		assertEquals(View.VISIBLE, notified.findViewById(R.id.ClearHistory).getVisibility());
		assertEquals(1, count(notified));
		long stored = user().getLastNotificationTime();
		assertTrue(stored >= before && stored <= System.currentTimeMillis());
		// Opening from the notification leaves the debug flag set earlier in place.
		assertTrue(user().isDebug());
	}
}

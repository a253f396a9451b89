/*
 * Tests the action popup opened from a call-log row's detail icon. Each test adds one call, starts
 * the call log and opens the popup on the first row. It then picks an action and checks the intent
 * that follows or the block stored. A number formatted as a North American number offers report,
 * lookup and block; a foreign number offers only block. Blocking goes through a second popup whose
 * report box decides whether the number is stored as spam and the report screen opens.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldemex.R;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLogModel;
import net.solmenex.mobile.ui.AlertActivity;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.CallerIdActivity;

import org.junit.Test;

/**
 * The actions of a call-log row, from its detail icon.
 */
public class RowActionsTest extends AppTestCase {

	/**
	 * Set by each test before actions() is called.
	 */
	private CallLogActivity activity;

	/**
	 * Opens the action popup of the call log's first row.
	 */
	private View actions() {
		// Clicks the first row's detail icon; while the popup is open the row shows the plain
		// detail drawable, and after a report it shows the active one.
		View detail = CallLogTest.row(activity, 0).findViewById(R.id.detailIcon);
		detail.performClick();
		idle();
		assertEquals(R.drawable.icon_detail, CallLogTest.icon((View) detail.getParent(), R.id.detailIcon));
		assertTrue(popup().isShowing());
		return popup().getContentView();
	}

	/**
	 * Every action must close the menu popup before it acts.
	 */
	private void choose(int action) {
		PopupWindow window = popup();
		click(window.getContentView(), action);
		assertFalse(window.isShowing());
	}

	@Test
	public void reportLookupAndBlockAsSpam() {
		// A fixed past time, so the timestamp extra can be compared exactly.
		long time = System.currentTimeMillis() - 60000;
		// An eleven-digit number with a leading 1: the report gets it raw, the lookup gets "+1
		// (212) 555-0100", and the block store keys it by the ten digits.
		addCall("12125550100", null, Calls.INCOMING_TYPE, time, 42);
		activity = start(CallLogActivity.class);

		View menu = actions();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.report).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lookup).getVisibility());
		choose(R.id.report);
		Intent report = nextStarted();
		assertEquals(AlertActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("12125550100", report.getStringExtra("incoming_number"));
		assertEquals(time, report.getLongExtra("timestamp", 0));
		assertEquals(42, report.getLongExtra("duration", 0));
		assertEquals(R.drawable.icon_detail_active, CallLogTest.icon(CallLogTest.row(activity, 0), R.id.detailIcon));

		actions();
		choose(R.id.lookup);
		Intent lookup = nextStarted();
		assertEquals(CallerIdActivity.class.getName(), lookup.getComponent().getClassName());
		assertEquals("+1 (212) 555-0100", lookup.getStringExtra("number"));

		actions();
		choose(R.id.block);
		View form = popup().getContentView();
		assertEquals("", text(form, R.id.TextFieldName));
		assertEquals("+1 (212) 555-0100", text(form, R.id.TextFieldPhone));
		// The report box makes the block a spam entry and opens the report screen after blocking.
		click(form, R.id.checkBoxReport);
		click(form, R.id.btn_Block);
		BlockNumber stored = BlockNumberProvider.getInstance(app).isPresent("2125550100");
		assertTrue(stored.isSpam());
		// With no contact name, the formatted number becomes the stored name.
		assertEquals("+1 (212) 555-0100", stored.getName());
		assertEquals(AlertActivity.class.getName(), nextStarted().getComponent().getClassName());
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Blocking updates the existing row instead of adding one: one entry, now flagged blocked.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((CallLogModel) list.getAdapter().getItem(0)).isBlocked());
	}

	@Test
	public void foreignNumberOffersOnlyBlockAndBlockingWithoutSpamOpensNoReport() {
		addCall("+44 20 7946 0958", "Hans", Calls.MISSED_TYPE, System.currentTimeMillis(), 0);
		activity = start(CallLogActivity.class);

		View menu = actions();
		// A +44 number hides report and lookup; only block remains.
		assertEquals(View.GONE, menu.findViewById(R.id.report).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.lookup).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.block).getVisibility());
		choose(R.id.block);
		View form = popup().getContentView();
		assertEquals("Hans", text(form, R.id.TextFieldName));
		click(form, R.id.btn_Block);
		// Keyed by the national digits without the 44, while the visible number keeps its grouped
		// form.
		BlockNumber stored = BlockNumberProvider.getInstance(app).isPresent("2079460958");
		assertFalse(stored.isSpam());
		assertEquals("+44 (207) 946-0958", stored.getVisibleNumber());
		assertNull(nextStarted());
	}
}

/*
 * Calls CallLogActivity's option handler directly with RoboMenuItem, one item per test. About
 * opens a popup showing the version. Rate opens a popup whose button closes it and starts a view
 * of Constants.Play_store_url. Share stores a media content URI as the user's image path and
 * starts a chooser for a PNG share. SendLog, run for a debug user, sends the text of today's log
 * and leaves no log files.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.PopupWindow;

import com.taldemex.R;

import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.FileUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * About, rate, share and send logs, from the call log's menu.
 */
public class MenuTest extends AppTestCase {

	@Test
	public void aboutShowsTheVersion() {
		CallLogActivity activity = start(CallLogActivity.class);
		// onOptionsItemSelected is called without building the menu, so only the item id matters.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.About));
		assertTrue(popup().isShowing());
		assertEquals("Version 1.0", text(popup().getContentView(), R.id.version_name));
	}

	@Test
	public void rateClosesThePopupAndOpensTheStorePage() {
		CallLogActivity activity = start(CallLogActivity.class);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
		PopupWindow rate = popup();
		assertTrue(rate.isShowing());
		click(rate.getContentView(), R.id.Btn_rate);
		// The button closes the popup as well as starting the store page.
		assertFalse(rate.isShowing());
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Constants.Play_store_url, store.getDataString());
	}

	@Test
	public void shareStoresThePromoImageAndOpensTheChooser() {
		CallLogActivity activity = start(CallLogActivity.class);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.Share));
		String image = user().getImagePath();
		assertTrue(image, image.startsWith("content://media/"));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void sendLogsSendsTheLogTextAndClearsTheLogs() {
		debugUser();
		CallLogActivity activity = start(CallLogActivity.class);
		BuiltInLogger2.addLog(activity, "first entry");
		BuiltInLogger2.addLog(activity, "second entry");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.SendLog));
		Intent send = nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the log file's name on its own line, followed by the file's
		// entries.
		assertTrue(text, text.startsWith(FileUtils.getNameByDate() + ".log\n"));
		assertTrue(text, text.matches("(?s).*: first entry\n.*: second entry\n"));
		// After sending, no log files are left.
		assertEquals(0, BuiltInLogger2.getLogFiles(app, false).length);
	}
}

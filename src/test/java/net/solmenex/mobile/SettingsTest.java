/*
 * Checks the settings screen, the toolbar tabs and the help page. The four toggles are clicked one
 * by one; each click must flip only its own check drawable and be written to the stored user, so a
 * new settings screen shows the new states. The FAQ entries, help and about each open their popup
 * or screen. Tabs started from any screen but the call log finish that screen.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.taldemex.R;

import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.BlockedNumberActivity;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.CallerIdActivity;
import net.solmenex.mobile.ui.HelpActivity;
import net.solmenex.mobile.ui.SettingActivity;
import net.solmenex.mobile.utils.Constants;

import org.junit.Test;

/**
 * Settings, the toolbar tabs and help.
 */
public class SettingsTest extends AppTestCase {

	@Test
	public void settingsStoreTogglesAndOpenFaqHelpAbout() {
		SettingActivity activity = start(SettingActivity.class);
		// Boxes 1 to 4 map to known spammers, private numbers, DND and my block list, in the same
		// order as before and the user flags checked below.
		int[] boxes = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4 };
		// Stored defaults: block known spammers and my block list on, private numbers and DND off.
		boolean[] before = { true, false, false, true };
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(before[i] ? R.drawable.check : R.drawable.uncheck, image(activity, boxes[i]));
			click(activity, boxes[i]);
			// After each click the drawable is the opposite of its default, so after the loop
			// every toggle is inverted.
			assertEquals(!before[i] ? R.drawable.check : R.drawable.uncheck, image(activity, boxes[i]));
		}
		UserBean user = user();
		assertFalse(user.isBlock_known());
		assertTrue(user.isBlock_un_private());
		assertTrue(user.isDnd());
		assertFalse(user.isBlock_no());
		// A new screen shows the stored states.
		assertEquals(R.drawable.check, image(start(SettingActivity.class), R.id.checkBox3));

		// FAQ buttons and their answer strings are paired by index.
		int[] faqs = { R.id.faq1, R.id.faq2, R.id.faq3, R.id.faq4 };
		int[] answers = { R.string.faqBlockCallKnownSpammer, R.string.faqBlockPrivateNumbers, R.string.faqDoNotDisturb,
				R.string.faqCallsfromMyBlockList };
		for (int i = 0; i < faqs.length; i++) {
			click(activity, faqs[i]);
			// The answer popup appears only after a delay, so the test waits before reading it.
			idleFor2s();
			assertEquals(activity.getString(answers[i]), text(popup().getContentView(), R.id.topText));
		}

		click(activity, R.id.help);
		assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(activity, R.id.about);
		assertTrue(popup().isShowing());
		assertEquals("Version 1.0", text(popup().getContentView(), R.id.version_name));
	}

	@Test
	public void toolbarTabsOpenTheirScreensAndCloseAllButTheMainOne() {
		// Each tab, even the settings tab itself, must start its screen with
		// FLAG_ACTIVITY_CLEAR_TOP and finish the settings screen.
		int[] tabs = { R.id.tab_calledId, R.id.tab_Blocked, R.id.tab_Setting };
		Class<?>[] screens = { CallerIdActivity.class, BlockedNumberActivity.class, SettingActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			SettingActivity settings = start(SettingActivity.class);
			click(settings, tabs[i]);
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(settings.isFinishing());
		}
		CallLogActivity main = start(CallLogActivity.class);
		click(main, R.id.tab_Blocked);
		assertEquals(BlockedNumberActivity.class.getName(), nextStarted().getComponent().getClassName());
		// From the main call log screen the tab starts the block list but leaves the main screen
		// open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void helpShowsTheFaqPage() {
		HelpActivity help = start(HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webview);
		assertEquals(Constants.helpUrl, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Reads the resource id the ImageView's drawable was made from through Robolectric's shadow,
	 * so it can be compared with R.drawable.check and uncheck.
	 */
	private static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}

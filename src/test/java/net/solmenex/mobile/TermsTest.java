/*
 * Drives the first-run terms screen with Robolectric through each button path. The tests check
 * which ViewFlipper page shows and the loading dialog around the terms web page. They also check
 * whether the user's accepted flag is stored and which activity starts next. Acceptance takes
 * three clicks in order: Next, Accept, then Yes.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.taldemex.R;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.CallLogActivity;
import net.solmenex.mobile.ui.EulaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first-run terms.
 */
public class TermsTest extends AppTestCase {

	@Test
	public void nextAcceptAndYesStoreTheTermsAndOpenTheCallLog() {
		EulaActivity eula = start(EulaActivity.class);
		ViewFlipper pages = (ViewFlipper) eula.findViewById(R.id.ViewFlipper01);
		// The flipper opens on page 0, and Next moves it to page 1 without opening any dialog.
		assertEquals(0, pages.getDisplayedChild());
		click(eula, R.id.Next_button);
		assertEquals(1, pages.getDisplayedChild());
		assertNull(ShadowDialog.getLatestDialog());

		click(eula, R.id.btn_accept);
		assertEquals(2, pages.getDisplayedChild());
		WebView web = (WebView) eula.findViewById(R.id.webview);
		// Accept moves to page 2 and loads the terms URL into the web view, with the loading
		// dialog showing over it.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/terms-of-service/"));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals(eula.getString(R.string.loadingTermsConditions), text(wait.getWindow().getDecorView(), R.id.textLoading));
		// Robolectric never finishes a page load itself, so the test calls onPageFinished, and
		// that call is what closes the loading dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(wait.isShowing());
		// Reaching and loading the terms page stores nothing; only Yes sets the flag.
		assertFalse(user().isEula_excepted());

		click(eula, R.id.btn_yes1);
		assertEquals(CallLogActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(user().isEula_excepted());
		assertTrue(eula.isFinishing());
	}

	@Test
	public void noAndRejectFinishWithoutStoringAndAnAcceptedUserSkipsTheTerms() {
		EulaActivity reject = start(EulaActivity.class);
		click(reject, R.id.Next_button);
		click(reject, R.id.Btn_reject);
		assertTrue(reject.isFinishing());
		EulaActivity no = start(EulaActivity.class);
		click(no, R.id.Next_button);
		click(no, R.id.btn_accept);
		// Reject on page 1 and No on page 2 each finish the activity.
		click(no, R.id.Btn_No1);
		assertTrue(no.isFinishing());
		// Neither rejection path starts another activity or stores the flag.
		assertNull(nextStarted());
		assertFalse(user().isEula_excepted());

		// Once an accepted user is stored through the provider, a new EulaActivity shows no pages:
		// it opens the call log and finishes at once.
		UserBean accepted = user();
		accepted.setEula_excepted(true);
		UserBeanProvider.getInstance(app).store(accepted);
		EulaActivity again = start(EulaActivity.class);
		assertEquals(CallLogActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}

/*
 * Walks the spam report flow screen by screen: the alert screen, then optionally the
 * debt-collector screen, then the swipe questions. Each step is started from the intent the
 * previous one fired. The report is stored only when the flow ends. What follows it depends on the
 * stored user: without contact info the contact form is requested, and otherwise the counter and
 * index decide whether the rate popup is shown. The tests also cover back, cancel, block and
 * do-not-ask on the alert screen.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.taldemex.R;

import java.util.List;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.spam.SpamProvider;
import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.ui.AlertActivity;
import net.solmenex.mobile.ui.DebtCollectorActivity;
import net.solmenex.mobile.ui.MyContactInfoForm;
import net.solmenex.mobile.ui.SwipeForm;

import org.junit.Test;

/**
 * The spam report flow, and the counter / index rule of the rate popup at its end.
 */
public class ReportFlowTest extends AppTestCase {

	/**
	 * Raw ten-digit form; the screens show it as "(212) 555-0100", while the stored spam, block
	 * entries and user number list keep it raw.
	 */
	private static final String NUMBER = "2125550100";

	/**
	 * Starts the alert screen with the number, timestamp and duration extras; the tests check that
	 * these three values reach the stored Spam unchanged.
	 */
	private AlertActivity alert() {
		return start(AlertActivity.class, new Intent(app, AlertActivity.class).putExtra("incoming_number", NUMBER)
				.putExtra("timestamp", 1700000000000L).putExtra("duration", 42L));
	}

	/** The next started screen, built as Android would start it. */
	private <T extends Activity> T next(Class<T> cls) {
		// Takes the intent fired by the current screen, checks that it targets cls, and starts cls
		// from that same intent so its extras carry on through the flow.
		Intent intent = nextStarted();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/**
	 * Stores the user before the flow starts: infoProvided decides whether the contact form is
	 * asked for, and counter and index decide whether the rate popup appears.
	 */
	private void storeUser(boolean infoProvided, int counter, int index) {
		UserBean user = user();
		user.setUserInfoProvided(infoProvided);
		user.setCounter(counter);
		user.setIndex(index);
		UserBeanProvider.getInstance(app).store(user);
	}

	/**
	 * Fails unless exactly one Spam is stored, so a report written twice is caught.
	 */
	private static Spam onlySpam(List<Spam> stored) {
		assertEquals(1, stored.size());
		return stored.get(0);
	}

	@Test
	public void telemarketerReportIsStoredThenAsksForContactInfo() {
		AlertActivity alert = alert();
		assertEquals("(212) 555-0100", text(alert.getWindow().getDecorView(), R.id.number));
		click(alert, R.id.checkBoxTelemarketer);
		((EditText) alert.findViewById(R.id.comments)).setText("Calls every day");
		click(alert, R.id.btn_next);
		SwipeForm swipe = next(SwipeForm.class);
		View root = swipe.getWindow().getDecorView();
		// Before any answer the button reads NotSure; after yes on the first question it becomes
		// the plain No text.
		assertEquals(swipe.getString(R.string.NotSure), text(root, R.id.no));
		click(swipe, R.id.btn_yes1);
		assertEquals(swipe.getString(R.string.No), text(root, R.id.no));
		click(swipe, R.id.Btn_No1);
		// Nothing is stored yet: the report is written only when the final popup is confirmed.
		assertTrue(SpamProvider.getInstance(app).load().isEmpty());
		// The attorney popup's OK ends the questions.
		click(popup().getContentView(), R.id.Btn_ok);

		Spam spam = onlySpam(SpamProvider.getInstance(app).load());
		assertEquals(NUMBER, spam.getNumber());
		assertTrue(spam.isTelemarketer());
		assertFalse(spam.isDebtCollector());
		assertEquals("Calls every day", spam.getComents());
		assertEquals(42L, spam.getDuration());
		assertEquals(1700000000000L, spam.getTimestamp());
		// Answers are keyed by the question's string: yes maps to TRUE and no to FALSE.
		assertEquals(Boolean.TRUE, spam.getResponseMap().get(swipe.getString(R.string.TextLay1)));
		assertEquals(Boolean.FALSE, spam.getResponseMap().get(swipe.getString(R.string.TextLay5)));
		assertTrue(user().isNumberPresent(NUMBER));
		// No contact info yet: it is asked for, and the whole flow closes.
		assertEquals(MyContactInfoForm.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(alert.isFinishing());
		assertTrue(swipe.isFinishing());
	}

	@Test
	public void debtCollectorReportBlocksTheNumberThenRatePopupByCounter() {
		// Info given, counter 0, index 1: 0 is a multiple of 1, so the rate popup is due at the
		// end.
		storeUser(true, 0, 1);
		AlertActivity alert = alert();
		click(alert, R.id.checkBoxTelemarketer);
		click(alert, R.id.checkDebtCollector);
		click(alert, R.id.btn_next);
		DebtCollectorActivity debt = next(DebtCollectorActivity.class);
		click(debt, R.id.checkBox_robodialing);
		click(debt, R.id.check_fee);
		click(debt, R.id.btn_next);
		SwipeForm swipe = next(SwipeForm.class);
		// Yes on the debt question offers the block popup; blocking there ends the report.
		click(swipe, R.id.btn_yes1);
		View block = popup().getContentView();
		assertEquals("(212) 555-0100", text(block, R.id.TextFieldPhone));
		click(block, R.id.btn_Block);

		assertEquals(NUMBER, BlockNumberProvider.getInstance(app).isPresentInPBList(NUMBER).getNumber());
		Spam spam = onlySpam(SpamProvider.getInstance(app).load());
		assertTrue(spam.isDebtCollector());
		assertTrue(spam.isTelemarketer());
		assertTrue(spam.isRobodialing());
		assertTrue(spam.isChargingFees());
		assertFalse(spam.isLying());
		assertEquals(Boolean.TRUE, spam.getResponseMap().get(swipe.getString(R.string.TextLay7)));
		// Index 1, counter 0: the rate popup shows, index becomes 5 and counter 1.
		assertEquals(5, user().getIndex());
		assertEquals(1, user().getCounter());
		assertTrue(popup().isShowing());
		click(popup().getContentView(), R.id.Btn_rate);
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/"));
		assertTrue(alert.isFinishing());
		assertTrue(debt.isFinishing());
		assertTrue(swipe.isFinishing());
	}

	@Test
	public void counterNotAMultipleOfIndexClosesWithoutRatePopup() {
		// Counter 2, index 5: 2 is not a multiple of 5, so no rate popup; the counter still rises
		// to 3 and the index stays 5.
		storeUser(true, 2, 5);
		AlertActivity alert = alert();
		click(alert, R.id.checkBoxBankorLender);
		click(alert, R.id.btn_next);
		SwipeForm swipe = next(SwipeForm.class);
		click(swipe, R.id.Btn_No1);
		click(popup().getContentView(), R.id.Btn_ok);

		assertFalse(popup().isShowing());
		// No further screen: contact info is already given, and without the rate popup nothing
		// opens the store.
		assertNull(nextStarted());
		assertEquals(3, user().getCounter());
		assertEquals(5, user().getIndex());
		assertTrue(onlySpam(SpamProvider.getInstance(app).load()).isBankLender());
		assertTrue(alert.isFinishing());
		assertTrue(swipe.isFinishing());
	}

	@Test
	public void alertButtonsBackCancelBlockAndDoNotAsk() {
		// A contact whose number matches the formatted one gives the alert its name, and the block
		// popup stores that name on the block entry.
		addContact("Acme Loans", "(212) 555-0100");
		AlertActivity alert = alert();
		assertEquals("Acme Loans", text(alert.getWindow().getDecorView(), R.id.name));
		// Nothing picked: next does nothing.
		click(alert, R.id.btn_next);
		// With no reason box checked, next starts nothing and leaves the screen open.
		assertNull(nextStarted());
		assertFalse(alert.isFinishing());

		// Block offers the popup with the contact's name; Block there stores the number.
		click(alert, R.id.btn_Blocked);
		View block = popup().getContentView();
		assertEquals("Acme Loans", text(block, R.id.TextFieldName));
		click(block, R.id.btn_Block);
		assertEquals("Acme Loans", BlockNumberProvider.getInstance(app).isPresentInPBList(NUMBER).getName());

		// Back closes only its own screen.
		AlertActivity other = alert();
		click(other, R.id.btn_back);
		assertTrue(other.isFinishing());
		assertFalse(alert.isFinishing());

		// Cancel in a later step closes every step of the flow, and nothing is reported.
		click(alert, R.id.checkBoxWrongNumber);
		click(alert, R.id.btn_next);
		SwipeForm swipe = next(SwipeForm.class);
		// Cancel here also finishes the alert screen below and stores no report.
		click(swipe, R.id.btn_cancel);
		assertTrue(swipe.isFinishing());
		assertTrue(alert.isFinishing());
		assertTrue(SpamProvider.getInstance(app).load().isEmpty());

		// Do not ask alone: the number is kept as one not to ask about again.
		AlertActivity dnd = alert();
		// Do-not-ask alone finishes at once with no next screen and marks the number's spam entry
		// so the screen is not shown again.
		click(dnd, R.id.checkDoNotAsk);
		click(dnd, R.id.btn_next);
		assertTrue(dnd.isFinishing());
		assertNull(nextStarted());
		assertTrue(user().getSpam(NUMBER).isDontShowScreen());
	}
}

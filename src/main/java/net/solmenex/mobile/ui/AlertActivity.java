/*
 * Shows a post-call screen for one number taken from the launching intent, where the user can tag
 * it as telemarketer, debt collector, wrong number or bank/lender, or ask not to be asked again.
 * create reads the extras into a Spam record and wires the listeners, then updateView fills in the
 * name, photo and check images. Each checkbox keeps its state in its ImageView's tag, toggled by
 * updateState and updateStateDnd. btn_next reads those tags back into the Spam before routing it
 * to the next screen or saving it.
 */
package net.solmenex.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldemex.R;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.popup.BlockNoPopup;
import net.solmenex.mobile.utils.Constants.Flurry;
import net.solmenex.mobile.utils.ContentUtils;
import net.solmenex.mobile.utils.QuickContactHelper;
import net.solmenex.mobile.utils.Util;

public class AlertActivity extends ReportActivity implements View.OnClickListener, BlockNoPopup.IBlockNoPopupListener {
	private String number = "";
	private long duration;
	private Spam spam = new Spam();
	private boolean showBackButton = true;

	@Override
	public void create(Bundle savedInstanceState) {
		setContentView(R.layout.activity_call_alert);
		// getExtras() must be non-null here; any exception thrown from create is caught by
		// BaseForm.onCreate and shown as an alert.
		this.number = getIntent().getExtras().getString("incoming_number");
		this.duration = getIntent().getExtras().getLong("duration");
		this.showBackButton = getIntent().getExtras().getBoolean("show_back_button", true);
		// A missing or zero timestamp extra means no call time was passed, so both time fields
		// fall back to the current clock time.
		long timestamp = getIntent().getExtras().getLong("timestamp", 0);
		if (timestamp != 0) {
			spam.setTimestamp(timestamp);
			spam.setGmt_time(timestamp);
		} else {
			spam.setTimestamp(System.currentTimeMillis());
			spam.setGmt_time(System.currentTimeMillis());
		}

		spam.setNumber(number);
		spam.setDuration(duration);
		Log.d("AlertActivity", "Duration::" + duration);
		EditText editText = (EditText) findViewById(R.id.comments);
		editText.setHintTextColor(getResources().getColor(R.color.blackText));
		setupListener();
		updateView();
	}

	private void setupListener() {
		findViewById(R.id.checkBoxTelemarketer).setOnClickListener(this);
		findViewById(R.id.checkDebtCollector).setOnClickListener(this);
		findViewById(R.id.checkBoxWrongNumber).setOnClickListener(this);
		findViewById(R.id.checkBoxBankorLender).setOnClickListener(this);
		findViewById(R.id.checkDoNotAsk).setOnClickListener(this);
		findViewById(R.id.btn_contact).setOnClickListener(this);
		findViewById(R.id.btn_message).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_Blocked).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		if (showBackButton)
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	private void updateView() {
		TextView phNumber = (TextView) findViewById(R.id.number);
		phNumber.setText(Util.formatPhoneNumber(spam.getNumber()));
		ImageView pic = (ImageView) findViewById(R.id.contactPic);
		pic.setImageBitmap(null);
		new QuickContactHelper(this, pic, number).addThumbnail();
		TextView name = (TextView) findViewById(R.id.name);
		// Numbers that match a contact show the stored contact name; unknown numbers show the
		// generic Callfrom label.
		if (ContentUtils.contactExists(this, number)) {
			name.setText(ContentUtils.getContactName(this, number));
			new QuickContactHelper(this, pic, number).addThumbnail();
		} else {
			name.setText(R.string.Callfrom);
		}
		findViewById(R.id.checkBoxTelemarketer).setOnClickListener(this);
		findViewById(R.id.checkDebtCollector).setOnClickListener(this);
		findViewById(R.id.checkBoxWrongNumber).setOnClickListener(this);
		findViewById(R.id.checkBoxBankorLender).setOnClickListener(this);
		findViewById(R.id.checkDoNotAsk).setOnClickListener(this);
		// On a view whose tag is still null, the first updateState call stores false and the
		// unchecked image. That gives every checkbox a Boolean tag before btn_next casts it;
		// without it, unboxing a null tag would throw.
		updateState(R.id.checkBoxTelemarketer);
		updateState(R.id.checkDebtCollector);
		updateState(R.id.checkBoxWrongNumber);
		updateState(R.id.checkBoxBankorLender);
		updateStateDnd(R.id.checkDoNotAsk);

	}

	/**
	 * Same toggle as BaseForm.updateState but with the do-not-disturb unchecked image: a null or
	 * true tag becomes false, false becomes true, and the new value is saved back in the tag.
	 */
	private void updateStateDnd(int id) {
		ImageView checkBox = (ImageView) findViewById(id);
		boolean value = false;
		if (checkBox.getTag() == null) {
			// its false
		} else {
			// check for true
			if ((Boolean) checkBox.getTag()) {
				// if true then assign to false;
			} else {
				value = true;
			}
		}
		checkBox.setImageResource(value ? R.drawable.check
				: R.drawable.uncheck_disturb);
		checkBox.setTag(value);

	}

	/**
	 * Opens the system contact-insert screen with its phone field prefilled with this number.
	 */
	private void addToContact() {
		Intent addContactIntent = new Intent(Intents.Insert.ACTION);
		addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		addContactIntent.putExtra(Intents.Insert.PHONE, number);
		startActivity(addContactIntent);
	}

	/**
	 * Offers every app that handles an sms: URI for this number through a chooser titled Send via.
	 */
	private void sendMessage() {
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.setData(Uri.parse("sms:" + number));
		startActivity(Intent.createChooser(sendIntent, "Send via"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_cancel:
			closeFunctionalForm();
			break;
		case R.id.btn_contact:
			addToContact();
			break;
		case R.id.btn_message:
			sendMessage();
			break;
		// The popup gets a BlockNumber holding the formatted number, plus the contact's name when
		// the number matches an existing contact.
		case R.id.btn_Blocked:
			logEvent(Flurry.EVT_BLOCK);
			BlockNoPopup popup = new BlockNoPopup(AlertActivity.this,
					AlertActivity.this);
			BlockNumber blockNumber = new BlockNumber();
			blockNumber.setVisibleNumber(Util.formatPhoneNumber(number));
			popup.setBlockNumber(blockNumber);
			if (ContentUtils.contactExists(AlertActivity.this, number))
				blockNumber.setName(ContentUtils.getContactName(
						AlertActivity.this, number));
			popup.show(findViewById(android.R.id.content).getRootView());
			break;
		// Copies every check tag and the trimmed comment text into the Spam before deciding where
		// it goes.
		case R.id.btn_next:
			// add comments to spam Item
			boolean checked = (Boolean) findViewById(
					R.id.checkDoNotAsk).getTag();
			spam.setDoNoAsk(checked);
			checked = (Boolean) findViewById(R.id.checkDebtCollector)
					.getTag();
			spam.setDebtCollector(checked);

			checked = (Boolean) findViewById(R.id.checkBoxTelemarketer)
					.getTag();
			spam.setTelemarketer(checked);

			checked = (Boolean) findViewById(R.id.checkBoxWrongNumber)
					.getTag();
			spam.setWrongNumber(checked);

			checked = (Boolean) findViewById(R.id.checkBoxBankorLender)
					.getTag();
			spam.setComents(getEditFieldValue(R.id.comments));
			spam.setBankLender(checked);
			// Debt collector takes priority: with telemarketer and debt collector both checked,
			// the Spam goes to DebtCollectorActivity, while any other category goes to SwipeForm.
			// Neither path finishes this activity.
			if (spam.isBankLender() || spam.isWrongNumber()
					|| spam.isTelemarketer() || spam.isDebtCollector()) {
				if (spam.isDebtCollector()) {
					Intent intent = new Intent(AlertActivity.this,
							DebtCollectorActivity.class);
					intent.putExtra("spam", spam);
					startActivity(intent);
				} else {
					Intent intent = new Intent(AlertActivity.this,
							SwipeForm.class);
					intent.putExtra("spam", spam);
					startActivity(intent);
				}

			} else if (spam.isDoNoAsk()) {
				// Reached only when no category is checked but do-not-ask is: the number is added
				// to the stored UserBean's end-call list with its screen suppressed, and the
				// activity closes. With nothing checked at all, the click does nothing.
				spam.setDontShowScreen(true);
				// Load, modify, then store must stay in this order so that the added number is
				// persisted.
				UserBean bean = UserBeanProvider.getInstance(this).load();
				bean.addEndCallNumber(spam);
				UserBeanProvider.getInstance(this).store(bean);
				finish();
			}
			break;
		case R.id.checkBoxTelemarketer:
		case R.id.checkBoxWrongNumber:
		case R.id.checkBoxBankorLender:
		case R.id.checkDebtCollector:
			updateState(v.getId());
			break;
		// Do-not-ask uses its own toggle so it keeps the do-not-disturb image rather than the
		// plain unchecked one.
		case R.id.checkDoNotAsk:
			updateStateDnd(v.getId());
			break;
		}
	}

	@Override
	public void onItemSelected(BlockNumber blockNumber) {
	}
}

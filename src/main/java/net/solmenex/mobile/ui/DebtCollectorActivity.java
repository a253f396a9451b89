/*
 * Shows one reported caller, carried in the "spam" intent extra, and records which debt-collection
 * complaints apply through seven tappable options. create reads the extra and wires the listeners.
 * It then fills in the number, contact photo and name, and sets up each option with updateState.
 * On next, every option's tag is copied into the Spam object, which is passed on to SwipeForm;
 * cancel calls closeFunctionalForm and back just finishes.
 */
package net.solmenex.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldemex.R;

import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.utils.ContentUtils;
import net.solmenex.mobile.utils.QuickContactHelper;
import net.solmenex.mobile.utils.Util;

public class DebtCollectorActivity extends AlertActivity implements View.OnClickListener {

	private Spam spam;

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.activity_debt_collector);

		// There is no null check: updateView reads the number straight away, so every launching
		// intent must carry a Spam under "spam".
		spam = (Spam) getIntent().getSerializableExtra("spam");

		setupListener();
		updateView();
	}

	private void setupListener() {
		findViewById(R.id.checkBox_robodialing).setOnClickListener(this);
		findViewById(R.id.check_callingToOften).setOnClickListener(this);
		findViewById(R.id.check_callingAtWork).setOnClickListener(this);
		findViewById(R.id.check_callingFamily).setOnClickListener(this);
		findViewById(R.id.check_lying).setOnClickListener(this);
		findViewById(R.id.check_collecting).setOnClickListener(this);
		findViewById(R.id.check_fee).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	private void updateView() {

		TextView phNumber = (TextView) findViewById(R.id.number);
		phNumber.setText(Util.formatPhoneNumber(spam.getNumber()));

		ImageView pic = (ImageView) findViewById(R.id.contactPic);
		// Cleared first so no earlier image stays while QuickContactHelper adds the contact
		// thumbnail.
		pic.setImageBitmap(null);

		new QuickContactHelper(this, pic, spam.getNumber()).addThumbnail();

		// A saved contact shows its name; otherwise the formatted number appears in the name slot
		// as well.
		if (ContentUtils.contactExists(this, spam.getNumber())) {
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(ContentUtils.getContactName(this, spam.getNumber()));
		} else {
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(Util.formatPhoneNumber(spam.getNumber()));
		}

		// Called for every option at start, before next reads their tags.
		updateState(R.id.checkBox_robodialing);
		updateState(R.id.check_callingToOften);
		updateState(R.id.check_callingAtWork);
		updateState(R.id.check_callingFamily);
		updateState(R.id.check_lying);
		updateState(R.id.check_collecting);
		updateState(R.id.check_fee);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.checkBox_robodialing:
			case R.id.check_callingToOften:
			case R.id.check_callingAtWork:
			case R.id.check_callingFamily:
			case R.id.check_lying:
			case R.id.check_collecting:
			case R.id.check_fee:
				// All seven options share this path; the id tells updateState which view to
				// change.
				updateState(v.getId());
				break;
			case R.id.btn_next:
				// Each tag is cast to Boolean and unboxed, so a tag that is null or not a Boolean
				// throws here.
				boolean checked = (Boolean) findViewById(R.id.checkBox_robodialing).getTag();
				spam.setRobodialing(checked);

				checked = (Boolean) findViewById(R.id.check_callingToOften).getTag();
				spam.setCallingTooOften(checked);

				checked = (Boolean) findViewById(R.id.check_callingAtWork).getTag();
				spam.setCallingAtWork(checked);

				checked = (Boolean) findViewById(R.id.check_callingFamily).getTag();
				spam.setCallingFamily(checked);

				checked = (Boolean) findViewById(R.id.check_lying).getTag();
				spam.setLying(checked);

				checked = (Boolean) findViewById(R.id.check_collecting).getTag();
				spam.setCollection(checked);

				checked = (Boolean) findViewById(R.id.check_fee).getTag();
				spam.setChargingFees(checked);

				Intent intent = new Intent(this, SwipeForm.class);
				// The filled Spam travels to SwipeForm under the same "spam" key.
				intent.putExtra("spam", spam);
				pushWithData(intent);
				break;
			case R.id.btn_cancel:
				closeFunctionalForm();
				break;
			case R.id.btn_back:
				finish();
				break;
		}
	}
}

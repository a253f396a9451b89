/*
 * Settings screen that shows four blocking flags of the stored user bean as check boxes and opens
 * FAQ alerts, help and about. create sets the layout and then calls addListeners, which wires
 * every view and loads the bean once to set each box's starting state. Each box click reloads the
 * bean, flips one flag, stores it and then redraws that box, so the shown state always follows the
 * stored copy. The hidden log button sends the logs as plain text and clears them.
 */
package net.solmenex.mobile.ui;

import android.os.Bundle;
import android.view.View;

import com.taldemex.R;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.popup.AboutPopup;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants.Flurry;

public class SettingActivity extends CallBlockToolBarActivity implements
		View.OnClickListener {
	@Override
	public void create(Bundle savedInstanceState) {
		// The layout must be set before addListeners runs, because each findViewById there would
		// otherwise return null and the listener calls would throw.
		setContentView(R.layout.activity_setting);
		addListeners();
		// Marks the tab_Setting view as selected, so this tab shows as the current one.
		findViewById (R.id.tab_Setting).setSelected(true);

	}
	public void addListeners() {

		findViewById(R.id.faq1).setOnClickListener(this);

		findViewById(R.id.faq2).setOnClickListener(this);

		findViewById(R.id.faq3).setOnClickListener(this);

		findViewById(R.id.faq4).setOnClickListener(this);

		findViewById(R.id.checkBox1).setOnClickListener(this);

		findViewById(R.id.checkBox2).setOnClickListener(this);

		findViewById(R.id.checkBox3).setOnClickListener(this);

		findViewById(R.id.checkBox4).setOnClickListener(this);

		// A single load sets all four boxes. The pairing of flag to box here must match the
		// pairing used in onClick, or a box would show one flag and toggle another.
		UserBean user = UserBeanProvider.getInstance(this).load();
		updateState(R.id.checkBox1, user.isBlock_known());
		updateState(R.id.checkBox2, user.isBlock_un_private());
		updateState(R.id.checkBox3, user.isDnd());
		updateState(R.id.checkBox4, user.isBlock_no());

		findViewById(R.id.help).setOnClickListener(this);

		findViewById(R.id.about).setOnClickListener(this);

		// LOGS

		findViewById(R.id.SendLogs).setVisibility(View.GONE);
		
		// The button is gone from the layout, but this listener is still attached: it sends the
		// logs as plain text, not zipped, and clears every log file, today's included, once the
		// send has started.
		findViewById(R.id.SendLogs).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				
				BuiltInLogger2.sendLogFiles(SettingActivity.this, "Logs", false, true);
				
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.checkBox1:

			// A fresh bean is loaded on every click, so the flip applies to whatever was last
			// stored. store runs before updateState, so the box only ever shows a value that is
			// already saved.
			UserBean user = UserBeanProvider.getInstance(this).load();
			user.setBlock_known(!user.isBlock_known());
			UserBeanProvider.getInstance(this).store(user);
			updateState(view.getId(), user.isBlock_known());
			break;

		case R.id.faq1:
			showAlert(this.getTextById(R.string.faqBlockCallKnownSpammer));
			break;

		case R.id.checkBox2:
			UserBean user1 = UserBeanProvider.getInstance(this).load();
			user1.setBlock_un_private(!user1.isBlock_un_private());
			UserBeanProvider.getInstance(this).store(user1);
			updateState(view.getId(), user1.isBlock_un_private());
			break;

		case R.id.faq2:
			showAlert(this.getTextById(R.string.faqBlockPrivateNumbers));
			break;

		case R.id.checkBox3:
			UserBean user2 = UserBeanProvider.getInstance(this).load();
			user2.setDnd(!user2.isDnd());
			UserBeanProvider.getInstance(this).store(user2);
			updateState(view.getId(), user2.isDnd());
			break;

		case R.id.faq3:
			showAlert(this.getTextById(R.string.faqDoNotDisturb));
			break;

		case R.id.checkBox4:
			UserBean user3 = UserBeanProvider.getInstance(this).load();
			user3.setBlock_no(!user3.isBlock_no());
			UserBeanProvider.getInstance(this).store(user3);
			updateState(view.getId(), user3.isBlock_no());
			break;

		case R.id.faq4:
			showAlert(this.getTextById(R.string.faqCallsfromMyBlockList));
			break;

		case R.id.faq5:
			showAlert(this.getTextById(R.string.faqMyBlockList));
			break;

		// Help and about both log their analytics event before they act.
		case R.id.help:
			logEvent(Flurry.EVT_HELP);
			push(HelpActivity.class);
			break;

		case R.id.about:
			logEvent(Flurry.EVT_ABOUT);
			AboutPopup popup = new AboutPopup(this);
			popup.show(view);
			break;
		}
	}

}

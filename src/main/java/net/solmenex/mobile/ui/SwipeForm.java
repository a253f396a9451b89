/*
 * Question form for a reported number, which arrives as the serialized extra spam. create adds one
 * text view per question to a ViewFlipper, from the debt collector list (one question) or the
 * telemarketer list (two), and the index of the displayed child then selects the entry in that
 * same list. Each yes or no answer is recorded on the Spam with putResponse and then leads to the
 * next question, the block popup or the attorney popup. Both popups end in onFinishAction, which
 * stores the spam and the user bean and then opens the contact info form, shows the rate popup or
 * closes.
 */
package net.solmenex.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldemex.R;

import net.solmenex.mobile.db.spam.SpamProvider;
import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.popup.AttorneyPopup;
import net.solmenex.mobile.popup.BlockNoPopup;
import net.solmenex.mobile.popup.RatePopup;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.ContentUtils;
import net.solmenex.mobile.utils.QuickContactHelper;
import net.solmenex.mobile.utils.Util;

public class SwipeForm extends AlertActivity implements
		 View.OnClickListener, BlockNoPopup.IBlockNoPopupListener {

	ViewFlipper switcher;
	

	/**
	 * Set in create from the intent and dereferenced by every other method, so create must run
	 * first and the extra must be present.
	 */
	private Spam spam = null;
	
	
	/**
	 * Question string resources in the order the flipper shows them. The displayed child index
	 * picks both the text shown and the text recorded with the answer.
	 */
	private final int[] debtStrings = {
			R.string.TextLay7,
		};
	
	private final int[] teleStrings = {
			R.string.TextLay1,
			R.string.TextLay5,
		};
	
	/**
	 * Decides the label of the no button. For telemarketers it is true only while question 0 is
	 * shown; for debt collectors it compares the displayed index with -1.
	 */
	private boolean showNotSure () {
		boolean result = true;
		
		if (spam.isDebtCollector()) {
			result = switcher.getDisplayedChild() == -1;
		} else {
			result = switcher.getDisplayedChild() == 0;
		}
		
		
		return result;
	}
	
	@Override
	public void create(Bundle savedInstanceState) {

		
		this.setContentView(R.layout.swiper);
		
		spam = (Spam)getIntent().getSerializableExtra("spam");		
		this.findViewById(R.id.btn_yes1).setOnClickListener(this);
		this.findViewById(R.id.Btn_No1).setOnClickListener(this);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		
		// The flipper must be found before the loops below add the question views to it.
		switcher = (ViewFlipper) this.findViewById(R.id.ViewSwitcher);
				
		if (spam.isDebtCollector()) {
			for (int i=0;i<debtStrings.length;i++) {
				TextView text = (TextView) inflateView(R.layout.text_item);
				text.setText(debtStrings[i]);
				switcher.addView(text);
			}
		} else {
			for (int i=0;i<teleStrings.length;i++) {
				TextView text = (TextView) inflateView(R.layout.text_item);
				text.setText(teleStrings[i]);
				switcher.addView(text);
			}
		}
		
		
		// updateButtons reads the flipper's displayed child, so it runs only after the loops have
		// filled it.
		updateView ();
		updateButtons ();
	}

	private void updateButtons () {
		if (showNotSure()) {
			TextView btn_no = (TextView)this.findViewById(R.id.no);
			btn_no.setText(this.getString(R.string.NotSure));
		} else {			
			TextView btn_no = (TextView)this.findViewById(R.id.no);
			btn_no.setText(this.getString(R.string.No));
		}
	}

	private void updateView() {

		TextView phNumber = (TextView) this.findViewById(R.id.number);
		phNumber.setText(Util.formatPhoneNumber(spam.getNumber()));

		// The picture is cleared before the helper loads the contact thumbnail, so no earlier
		// bitmap stays on screen.
		ImageView pic = (ImageView) this.findViewById(R.id.contactPic);
		pic.setImageBitmap(null);
		new QuickContactHelper(this, pic, spam.getNumber()).addThumbnail();

		// Shows the saved contact name when the number is in the contacts; otherwise the name row
		// repeats the formatted number.
		if (ContentUtils.contactExists(this, spam.getNumber())) {
			TextView name = (TextView) this.findViewById(R.id.name);
			name.setText(ContentUtils.getContactName(this, spam.getNumber()));
		} else {
			TextView name = (TextView) this.findViewById(R.id.name);
			name.setText(Util.formatPhoneNumber(spam.getNumber()));
		}

	}

	/**
	 * Slides in the next child and relabels the no button. With the telemarketer list this moves
	 * from question 0 to 1, where showNotSure turns false and the button reads No.
	 */
	private void showNextQuestion(){	 
		 switcher.setInAnimation(this, R.anim.view_transition_in_left);
		 switcher.setOutAnimation(this, R.anim.view_transition_out_left);
		 switcher.showNext();		 
		 updateButtons ();
	}
	
	private void showAttorneyPopup (View view) {
		
		AttorneyPopup popup = new AttorneyPopup(this);
		popup.show(view);
		// The listener is set after show. Any dismissal of the popup ends the flow through
		// onFinishAction.
		popup.setDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onFinishAction ();
			}
		});
	}



	private void showRatePopup () {

		logEvent(Constants.Flurry.EVT_RATE);		
		RatePopup ratepopup = new RatePopup(this);
		
		ratepopup.show(this.findViewById(android.R.id.content).getRootView());
	
		
		// Any dismissal opens Play_store_url with an ACTION_VIEW intent and then closes the form.
		ratepopup.setDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.Play_store_url));
		        startActivity(browserIntent);
		        closeFunctionalForm();
			}
		});
	}

	/**
	 * Ends the flow. The spam is stored and added to the user's end-call numbers before the
	 * branch, and the bean is stored at the end whichever branch ran.
	 */
	private void onFinishAction () {
		SpamProvider.getInstance(this.getBaseContext()).store(spam);
		
		UserBean user = UserBeanProvider.getInstance(this.getBaseContext()).load();
		user.addEndCallNumber(spam);
		
		// Without user info the contact info form is pushed, and the counter and index stay
		// unchanged.
		if(! user.isUserInfoProvided()){
			push(MyContactInfoForm.class);
			this.closeFunctionalForm();	
		}else{
			int counter = user.getCounter();
			
			// The rate popup shows when counter is a multiple of index, and index then grows
			// fivefold. For example, counter 5 with index 5 shows it and sets index to 25, so
			// counters 6 to 24 only close the form. index must not be zero, or the modulo throws
			// ArithmeticException.
			if(counter % user.getIndex() == 0){
				showRatePopup();
				user.setIndex(user.getIndex() * 5);
				user.setCounter(user.getCounter()+1);
				
			}else{
				user.setCounter(user.getCounter()+1);
				closeFunctionalForm();
			}
		}
		
		UserBeanProvider.getInstance(this).store(user);
	}

		/**
		 * Builds a BlockNumber from the formatted number and adds the contact name when one
		 * exists. The popup reports the choice back through onItemSelected.
		 */
		private void showBlockPopup () {
			BlockNoPopup popup = new BlockNoPopup(this, this);
			BlockNumber blockNumber = new BlockNumber();
			blockNumber.setVisibleNumber(Util.formatPhoneNumber(spam.getNumber()));
			popup.setBlockNumber(blockNumber);
			
			if (ContentUtils.contactExists(this,spam.getNumber())) {
				blockNumber.setName(ContentUtils.getContactName(this, spam.getNumber()));
			}
			
			popup.show(this.findViewById(android.R.id.content).getRootView());

	}
		
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_cancel:
			
			closeFunctionalForm();
			break;

		// Yes has no break, so both buttons run one handler, which compares the view id to tell
		// them apart.
		case R.id.btn_yes1:

		case R.id.Btn_No1: {

			// This index is used straight into the question array, so it must stay within the list
			// chosen in create.
			final int index = switcher.getDisplayedChild();
			
			if (spam.isDebtCollector()) {
				// Records the question text with true for yes and false for no. On question 0, yes
				// opens the block popup and no opens the attorney popup.
				spam.putResponse (this.getTextById(debtStrings[index]), v.getId () == R.id.btn_yes1);
				
				switch (index) {
				case 0:
					if (v.getId()==R.id.btn_yes1) {
						showBlockPopup ();
					} else {
						showAttorneyPopup(v);	
					}	
					break;

				}
			} else {
				// On question 0, yes moves on to question 1 and no opens the attorney popup. Any
				// answer on question 1 opens the attorney popup.
				spam.putResponse (this.getTextById(teleStrings[index]), v.getId () == R.id.btn_yes1);
				
				switch (index) {
				case 0:
					if (v.getId()==R.id.btn_yes1) {
						showNextQuestion();
					} else {
						showAttorneyPopup(v);	
					}	
					break;
					
				case 1:		
					showAttorneyPopup(v);	
					break;
				}
		

			}
			
			break;
		}

		
		default:
			break;
		}
	}


	

	/**
	 * Called by the block popup once a number is chosen, and ends the flow the same way the
	 * attorney popup's dismissal does.
	 */
	@Override
	public void onItemSelected(BlockNumber number) {
		this.onFinishAction();
		
	}

}

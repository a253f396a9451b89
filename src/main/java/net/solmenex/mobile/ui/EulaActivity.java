/*
 * Gates the app on acceptance of the terms. If the stored UserBean already records acceptance,
 * create moves straight to CallLogActivity and closes; otherwise it wires the buttons of a
 * ViewFlipper of pages. Next and accept both slide to the next page, and accept also loads the
 * terms into a WebView behind a spinning progress dialog. Yes records acceptance and opens the
 * call log, while no or reject close without storing anything.
 */
package net.solmenex.mobile.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taldemex.R;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.utils.ProgressWheel;
import net.solmenex.mobile.utils.ViewUtils;

public class EulaActivity extends BaseForm implements View.OnClickListener {

	/**
	 * Kept as a field so the WebViewClient can dismiss it when the page finishes.
	 */
	protected ProgressDialog mWaitDlg = null;
	private View next;
	private View yes;
	private WebView webview;
	private ViewFlipper viewFlipper;
	private UserBean userBean;

	@Override
	public void create(Bundle savedInstanceState) {

		setContentView(R.layout.eula);

		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		updateButtons();

	}

	private void updateButtons() {
		next = findViewById(R.id.Next_button);
		yes = findViewById(R.id.btn_yes1);
		// Kept so the yes button can mark and store this same instance.
		userBean = UserBeanProvider.getInstance(this).load();
		if (userBean.isEula_excepted()) {
			push(CallLogActivity.class);
			finish();
		} else {
			next.setOnClickListener(this);
			yes.setOnClickListener(this);
			findViewById(R.id.Btn_No1).setOnClickListener(this);
			findViewById(R.id.btn_accept).setOnClickListener(this);
			findViewById(R.id.Btn_reject).setOnClickListener(this);
		}
	}

	private void showTerms() {
		viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
		viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
		viewFlipper.showNext();

		loadWebView();
	}

	private void loadWebView() {
		mWaitDlg = ViewUtils.getTaskProgressDialog(this);

		View progress = mWaitDlg.findViewById(R.id.progressBarTwo);
		TextView txt = (TextView) mWaitDlg.findViewById(R.id.textLoading);
		txt.setText(R.string.loadingTermsConditions);
		// The progress view is spun only when it is a ProgressWheel.
		if (progress instanceof ProgressWheel) {
			ProgressWheel pw = (ProgressWheel) progress;
			pw.spin();
		}

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this view and returning true keeps navigation inside the
				// WebView.
				view.loadUrl(url);// load url to webview
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dismissed on every finished page, including links followed inside the view.
				ViewUtils.dismissProgressDialog(mWaitDlg);
			}
		});
		webview.loadUrl("http://www.app-terms.example/terms-of-service/");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_yes1:
				push(CallLogActivity.class);
				// Stored through the provider so that on the next launch updateButtons skips
				// straight to the call log.
				userBean.setEula_excepted(true);
				UserBeanProvider.getInstance(getApplicationContext()).store(userBean);
				finish();
				break;

			case R.id.Next_button:
				viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
				viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
				viewFlipper.showNext();
				break;

			case R.id.btn_accept:
				showTerms();
				break;

			case R.id.Btn_No1:
				finish();
				break;

			case R.id.Btn_reject:
				finish();
				break;
		}
	}
}

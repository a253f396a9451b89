/*
 * Base activity that the screens extend. onCreate turns off the title bar, locks portrait,
 * prepares an inflater and then calls the subclass's create, turning any exception into an alert
 * popup. executeRequest wraps parameters as body.payload JSON, compresses them with the stored
 * UserBean and starts a ServerCallTask. onTaskFinished decompresses a reply, checks its status and
 * passes the body to onTaskOk, and onActivityResult feeds OK results into the same onTaskOk.
 * onStart and onStop open and close a Flurry analytics session, and checkbox ImageViews keep their
 * checked state as a Boolean view tag.
 */
package net.solmenex.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldemex.R;
import com.flurry.android.FlurryAgent;

import java.util.Enumeration;
import java.util.Hashtable;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.SessionData;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.net.ServerCallTask;
import net.solmenex.mobile.popup.AlertPopup;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants.Flurry;
import net.solmenex.mobile.utils.DeviceUuidFactory;
import net.solmenex.mobile.utils.Util;

import org.json.JSONObject;

public abstract class BaseForm extends Activity {
	private static final String TAG = "BaseForm";

	/**
	 * Set true in onStart; showAlert reads it to choose the popup delay.
	 */
	private boolean isStarted;

	public boolean isStarted() {
		return isStarted;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void logEvent(String keyEvent) {
		FlurryAgent.logEvent(keyEvent);
	}

	/**
	 * Subclass setup hook, run from onCreate after the window features are requested.
	 * requestWindowFeature must come before content is set, so setContentView belongs in here.
	 */
	public abstract void create(Bundle icicle);

	/**
	 * Static, so a single SessionData reference is shared by every BaseForm and filled lazily by
	 * getSessionData.
	 */
	private static SessionData sessionData = null;
	protected static final int REQ_RELOAD = 501;
	private String reloadUrl = "";
	private boolean showMore;
	private String sharedText = "";
	protected LayoutInflater mInflater;
	protected ListView listView = null;
	protected Typeface normalFont = null;
	protected Typeface boldFont = null;

	public void setReloadUrl(String reloadUrl) {
		this.reloadUrl = reloadUrl;
	}

	public boolean isShowMore() {
		return showMore;
	}

	/**
	 * Only changes the image and leaves the tag as it is, so a later updateState(id) toggles from
	 * the old tag value, not from what this shows.
	 */
	protected void updateState(int id, boolean checked) {
		ImageView checkBox = (ImageView) findViewById(id);
		checkBox.setImageResource(checked ? R.drawable.check
				: R.drawable.uncheck);
	}

	/**
	 * Toggles a checkbox image and stores the new value in its tag: null gives false (the first
	 * call initialises it), true gives false, false gives true. Callers read the tag back as a
	 * Boolean.
	 */
	protected void updateState(int id) {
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
				: R.drawable.uncheck);
		checkBox.setTag(value);

	}

	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mInflater = LayoutInflater.from(this);
		try {
			// create runs before onStart, so isStarted is still false when this catch shows an
			// alert, which selects the longer delay.
			create(icicle);
		} catch (Exception e) {
			showAlert(e.toString());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		FlurryAgent.onStartSession(this, Flurry.API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected String getEditFieldValue(int textField) {
		TextView text;
		text = (TextView) findViewById(textField);
		return text.getText().toString().trim();
	}

	public String getTextById(int id) {
		return getResources().getString(id);
	}

	/**
	 * Both parts are trimmed, and only when both are empty is an empty string returned. For
	 * example caption "Name:" with an empty value gives "Name: " followed by a newline.
	 */
	protected String getFilterText(String caption, String value) {
		caption = caption.trim();
		value = value.trim();
		if (caption.length() == 0 && value.length() == 0)
			return "";
		return caption + " " + value + "\n";
	}

	/**
	 * Empty here; the int overload resolves the string resource and calls this, so subclasses
	 * override it to show a header.
	 */
	protected void updateHeader(String text) {
	}

	protected void updateHeader(int text) {
		updateHeader(getTextById(text));
	}

	protected void updateImage(int view, int image) {
		ImageView image_view;
		image_view = (ImageView) findViewById(view);
		if (image_view != null)
			image_view.setImageResource(image);
	}

	protected void updateImage(View view, int image) {
		ImageView image_view;
		// Views that are not ImageViews, null included, are ignored.
		if (!(view instanceof ImageView))
			return;
		image_view = (ImageView) view;
		if (image_view != null)
			image_view.setImageResource(image);
	}

	protected void setInputError(EditText editText, String errorText) {
		editText.setError(errorText);
		editText.requestFocus();
	}

	protected void updateText(int view, String str) {
		TextView text;
		text = (TextView) findViewById(view);
		if (text != null)
			text.setText(str);
	}

	protected void updateText(View view, String str) {
		TextView text;
		if (!(view instanceof TextView))
			return;
		text = (TextView) view;
		if (text != null)
			text.setText(str);
	}

	protected void updateEditText(int view, String str) {
		EditText text;
		text = (EditText) findViewById(view);
		if (text != null)
			text.setText(str);
	}

	public void showAlert(String message) {
		// The popup is posted on the root view instead of shown at once; before onStart has run it
		// waits 1000 ms, afterwards 500 ms.
		final View view = findViewById(android.R.id.content).getRootView();
		final AlertPopup popup = new AlertPopup(this, message);
		if (!isStarted)
			view.postDelayed(new Runnable() {
				public void run() {
					popup.show(view);
				}
			}, 1000);
		else
			view.postDelayed(new Runnable() {
				public void run() {
					popup.show(view);
				}
			}, 500);
	}

	/**
	 * Shows immediately, without the delay used by the one-argument showAlert.
	 */
	protected void showAlert(String text, AlertPopup.IAlertListener listener) {
		AlertPopup popUp = new AlertPopup(this, text);
		popUp.setListener(listener);
		popUp.show(findViewById(android.R.id.content).getRootView());
	}

	public void showYesNoAlert(String text, AlertPopup.IAlertListener listener) {
		AlertPopup popUp = new AlertPopup(this, text);
		popUp.setShowYesNo(true);
		popUp.setListener(listener);
		popUp.show(findViewById(android.R.id.content).getRootView());
	}

	/**
	 * With no network only an alert is shown. Otherwise the params become body.payload next to the
	 * common fields and are compressed with the UserBean. They are then sent to the UserBean's
	 * base URL plus url, with an auth header built from url and the device UUID.
	 */
	protected void executeRequest(int requestCode, String url, Object userInfo,
			Hashtable<String, String> params, boolean showProgress) {
		if (!Util.isNetworkAvailable(this)) {
			showAlert(getTextById(R.string.NoNetworkFound));
		} else {
			JSONObject jobj = new JSONObject();

			// add common params
			Util.addCommonParams(jobj, this);
			UserBean userBean = UserBeanProvider.getInstance(this).load();
			try {
				// params must not be null; a null here throws and is reported as an alert by the
				// catch below.
				Enumeration<String> enumKey = params.keys();
				JSONObject jsonParams = new JSONObject();
				// iterate over the params
				while (enumKey.hasMoreElements()) {
					String key = enumKey.nextElement();
					String value = params.get(key);
					jsonParams.put(key, value);
				}
				// add params to the body section
				jobj.put("body", new JSONObject().put("payload",
						jsonParams));
				// fetch json string to send to server
				BuiltInLogger2.addLog(this, "request started");
				BuiltInLogger2.addLog(this, jobj.toString());
				byte[] data = Util.compress(jobj.toString(),userBean);
				BuiltInLogger2.addLog(this, data);
				BuiltInLogger2.addLog(this, "request completed");
				new ServerCallTask(this,// activity
						(userBean.getUrl() + url), // complete url
						data, requestCode, // request code
						userInfo,
						showProgress, Util.getAuthHeaderKey(url, new DeviceUuidFactory(this).getDeviceUuid().toString()))
						.execute();
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
				showAlert(e.toString());
			}
		}
	}

	/**
	 * Success hook, empty here. From onTaskFinished it gets the reply body, but from
	 * onActivityResult it gets the result Intent as userInfo and a null body, so overrides must
	 * accept null.
	 */
	protected void onTaskOk(int reqCode, Object userInfo, JSONObject body)
			throws Exception {

	}

	protected void pushAndFinish(Class<?> activityClass) {

		// finish only marks this activity to close, so the startActivity that follows still
		// launches the new screen.
		finish();
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	public void push(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	public void pushAndMakeSingle(Class<?> activityClass, boolean finish) {

		Intent intent = new Intent(this, activityClass);
		// CLEAR_TOP closes any activities above an existing instance of the target in the task
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if (finish)
			finish();
	}

	// Opens the activity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one.
	public void pushAndMakeSingle(Class<?> activityClass) {

		pushAndMakeSingle(activityClass, true);
	}

	public void pushWithData(Intent intent) {
		startActivity(intent);
	}

	protected void pushWithDataWithCode(Intent intent, int code) {
		startActivityForResult(intent, code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled and other result codes are ignored.
		if (resultCode == RESULT_OK) {
			try {
				onTaskOk(requestCode, data, null);
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
				showAlert(e.toString());
			}
		}
	}

	/**
	 * An error shows the networkError text. Otherwise the reply is decompressed and parsed, and
	 * when Util judges it successful, status s chooses the action: 200 hands body to onTaskOk,
	 * 1601 alerts maxAttemptReached, 1501 is only logged, and other codes do nothing. Unsuccessful
	 * replies show their messages.m text, and any exception, including one thrown by onTaskOk, is
	 * alerted.
	 */
	public void onTaskFinished(ServerCallTask task, int requestCode,
			Object userData, Exception error, byte[] data) {
		if (error != null) {
			showAlert(getTextById(R.string.networkError));
		} else {
			String responseString = null;
			UserBean userBean = UserBeanProvider.getInstance(this).load();
			try {
				// If decompress fails, responseString stays null. Parsing then throws, and the
				// error is alerted below.
				responseString = Util.decompress(data, userBean);
			} catch (Exception e1) {
			}
			try {
				JSONObject jobj = new JSONObject(responseString);
				// check for success
				if (Util.isResponseSuccess(jobj, this)) {
					JSONObject messages = jobj.getJSONObject("messages");
					if (messages.getString("s").equalsIgnoreCase("200")) {
						onTaskOk(requestCode, userData, jobj.getJSONObject("body"));	
					} else if (messages.getString("s").equalsIgnoreCase("1601")) {
						showAlert(getTextById(R.string.maxAttemptReached));
					}else if (messages.getString("s").equalsIgnoreCase("1501")) {
						BuiltInLogger2.addLog(this, "Invalid auth key error");
					}
				} else {
					showAlert(jobj.getJSONObject("messages").getString("m"),
							null);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
				showAlert(e.toString());
			}
		}
	}

	/**
	 * Load website
	 * 
	 * @param activity
	 * @param url
	 */
	public static void loadWebsite(Activity activity, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}

	/**
	 * Inflates without a parent and then applies the fonts; normalFont and boldFont stay null
	 * unless a subclass sets them.
	 */
	public View inflateView(int id) {
		View view = mInflater.inflate(id, null);
		Util.setFont(view, normalFont, boldFont);
		return view;
	}

	protected void doSearch(String text) {
	}

	/**
	 * Needs a focused view: getCurrentFocus returns null otherwise and this call throws.
	 */
	public void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this
				.getCurrentFocus().getWindowToken(),
				0);

	}

	public int getAppColor(int colorId) {
		return getResources().getColor(colorId);
	}

	public SessionData getSessionData() {
		if (sessionData == null) {
			sessionData = SessionData.getInstance();
		}
		return sessionData;
	}

	protected void showInputError(int view, String msg) {
		EditText editText;
		// view names a container whose child with id TextField is the EditText that receives the
		// error.
		editText = (EditText) findViewById(view).findViewById(R.id.TextField);
		editText.setError(msg);
		editText.requestFocus();
	}

	/**
	 * Expects the current layout to contain a view with id listView.
	 */
	protected void initializeListView() {
		listView = (ListView) findViewById(R.id.listView);
		initListView(listView);
	}

	protected void initListView(ListView list) {
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		list.setScrollingCacheEnabled(false);
		list.setSmoothScrollbarEnabled(true);
		list.setDividerHeight(0);
		list.setFadingEdgeLength(0);
		list.setClickable(true);
	}
}

package net.solmenex.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.net.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number rules, time stamps, the request envelope and small view helpers shared by the forms and
 * the sync service.
 */
public class Util {

	/**
	 * Server time stamps are UTC text in this form, so they compare in time order.
	 */
	private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The digits of the number, and only the last ten when there are more. Null gives "".
	 */
	public static String filterNumber(String number) {
		String digits = digits(number);
		if (digits.length() > 10)
			return digits.substring(digits.length() - 10);
		return digits;
	}

	/**
	 * The digits in front of the last ten (the country code): "" for ten digits or fewer, null for
	 * a null number.
	 */
	public static String filterCC(String number) {
		if (number == null)
			return null;
		String digits = digits(number);
		if (digits.length() > 10)
			return digits.substring(0, digits.length() - 10);
		return "";
	}

	private static String digits(String number) {
		StringBuilder sb = new StringBuilder();
		if (number != null) {
			for (int i = 0; i < number.length(); i++) {
				if (Character.isDigit(number.charAt(i)))
					sb.append(number.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Only numbers without a country code, or with the code 1, are served.
	 */
	public static boolean isValidCountryCode(String cc) {
		return cc != null && (cc.length() == 0 || cc.equals("1"));
	}

	/**
	 * Ten digits become "(212) 555-0100", with a country code "+1 (212) 555-0100". Other numbers
	 * are returned as given.
	 */
	public static String formatPhoneNumber(String number) {
		String digits = filterNumber(number);
		if (digits.length() < 10)
			return number;
		String cc = filterCC(number);
		String formatted = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
		return cc.length() > 0 ? "+" + cc + " " + formatted : formatted;
	}

	/**
	 * The date and time shown in the lists, in the device's time zone.
	 */
	public static String getDateTime(long time) {
		return new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date(time));
	}

	/**
	 * The local date and time as the server gets it, in the device's time zone.
	 */
	public static String getCurrentTimeStamp(long time) {
		return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).format(new Date(time));
	}

	public static String getServerTimeStamp(long time) {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/**
	 * Reads a server time stamp back into milliseconds; text that is not one gives 0.
	 */
	public static long getServerTimeStamp(String time) {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * The manifest's versionName, or "" when it cannot be read.
	 */
	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void hideKeyBoard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Gives every text view under view the normal font, or the bold one where its text is bold. A
	 * null font leaves the views as they are.
	 */
	public static void setFont(View view, Typeface normal, Typeface bold) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setFont(group.getChildAt(i), normal, bold);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			boolean isBold = text.getTypeface() != null && text.getTypeface().isBold();
			Typeface font = isBold ? bold : normal;
			if (font != null)
				text.setTypeface(font);
		}
	}

	/**
	 * The request body: deflated when the user's zip_request is set, plain UTF-8 otherwise.
	 */
	public static byte[] compress(String text, UserBean userBean) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		if (!userBean.isZip_request())
			return data;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bOut);
		out.write(data);
		out.close();
		return bOut.toByteArray();
	}

	/**
	 * The reply: inflated when the user's zip_response is set (the server is told so by
	 * addCommonParams), plain UTF-8 otherwise.
	 */
	public static String decompress(byte[] data, UserBean userBean) throws IOException {
		if (userBean.isZip_response())
			data = HttpRequest.readStream(new InflaterInputStream(new ByteArrayInputStream(data)));
		return new String(data, "UTF-8");
	}

	/**
	 * What the server needs to read and answer a request: the app's version and platform, and
	 * whether the reply is to be deflated.
	 */
	public static void addCommonParams(JSONObject jobj, Context ctx) {
		UserBean userBean = UserBeanProvider.getInstance(ctx).load();
		try {
			jobj.put("app_version", getAppVersion(ctx));
			jobj.put("platform", "android");
			jobj.put("zip_response", String.valueOf(userBean.isZip_response()));
		} catch (JSONException e) {
		}
	}

	/**
	 * The BCGCTOKEN header: the SHA-256 of the request name and the device uuid, in hex.
	 */
	public static String getAuthHeaderKey(String request, String uuid) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((request + ":" + uuid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
				sb.append(String.format("%02x", digest[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True for the statuses that the app handles itself: "200", "1501" (bad auth key) and "1601"
	 * (too many attempts). A reply without a status is not a success.
	 */
	public static boolean isResponseSuccess(JSONObject reply, Context ctx) {
		JSONObject messages = reply.optJSONObject("messages");
		String status = messages == null ? "" : messages.optString("s");
		return status.equals("200") || status.equals("1501") || status.equals("1601");
	}
}

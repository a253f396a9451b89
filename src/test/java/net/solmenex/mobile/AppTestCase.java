/*
 * Sets up a Robolectric base for the app's tests. Before each test it nulls, by reflection, the
 * static provider field of each store named in STORES and the static oc field of its superclass.
 * It also makes AsyncTasks run on the calling thread, registers content providers for the contacts
 * and call-log authorities, and starts an AppServer that @After stops. Subclasses seed the phone
 * with addCall and addContact, reach the server through serverUrl or post, and drive screens with
 * start, click and idle. Main-looper work runs only when idle or idleFor2s is called, so the UI
 * helpers idle after acting and the next assertion sees the result.
 */
package net.solmenex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.net.HttpRequest;
import net.solmenex.mobile.utils.Util;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.phone.CallLogProvider;
import stubs.phone.ContactsProvider;
import stubs.server.AppServer;

/**
 * The app as it runs on a phone: the phone's providers and the app's server (stand-ins) behind
 * it, a fresh store for each test, and AsyncTasks run in line so their results come on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Names are relative to net.solmenex.mobile.db. Each class must declare a static field named
	 * provider, and its direct superclass a static field named oc, or setStatic throws
	 * NoSuchFieldException and every test fails in setup.
	 */
	private static final String[] STORES = { "block.BlockNumberProvider", "callog.CallLogProvider",
			"campaign.CampaignProvider", "lookup.LookUpNumberProvider", "spam.SpamProvider", "user.UserBeanProvider" };

	protected Application app;
	protected AppServer server;

	@Before
	public void startPhoneAndServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The stores are singletons over static containers: each test starts with none open.
		for (String store : STORES) {
			Class<?> provider = Class.forName("net.solmenex.mobile.db." + store);
			setStatic(provider, "provider", null);
			// The container field is looked up on the superclass because getDeclaredField only
			// sees fields declared on the class itself, not inherited ones.
			setStatic(provider.getSuperclass(), "oc", null);
		}
		// Runnable::run makes each AsyncTask's background work run at once on the thread that
		// calls execute, instead of on a pool thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's own ContentResolver queries and the addContact and addCall inserts go to these
		// registered providers, so tests control what the app reads.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Port 0 is requested, and serverUrl reads the bound port back through getPort.
		server = AppServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Passing null as the target is what makes set write the static field; setAccessible lets it
	 * write a private one.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected String serverUrl() {
		// The trailing slash lets callers append an endpoint name directly, as post does.
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/**
	 * Debug mode with the debug URL on the stand-in server, as the debug form sets it.
	 */
	protected UserBean debugUser() {
		UserBean user = UserBeanProvider.getInstance(app).load();
		user.setDebug(true);
		user.setDebugUrl(serverUrl());
		// Stored back so that screens started afterwards read the debug flag and URL from the
		// store.
		UserBeanProvider.getInstance(app).store(user);
		return user;
	}

	/**
	 * Loads from the store on each call, so a test sees what the app saved since its last read.
	 */
	protected UserBean user() {
		return UserBeanProvider.getInstance(app).load();
	}

	/**
	 * A request to the stand-in server as the app makes it, from any device; the reply as read.
	 */
	protected JSONObject post(String name, String uuid, JSONObject payload) throws Exception {
		UserBean user = user();
		JSONObject request = new JSONObject();
		Util.addCommonParams(request, app);
		// JSONObject.put changes the caller's payload object, which also gets the endpoint name
		// under R and the uuid.
		request.put("body", new JSONObject().put("payload", payload.put("R", name).put("uuid", uuid)));
		// The body is compressed under the current user's settings, and the same user decompresses
		// the reply. A reply that is not JSON therefore fails in the JSONObject constructor with
		// JSONException.
		byte[] reply = HttpRequest.getRequestBytes(serverUrl() + name, Util.compress(request.toString(), user),
				Util.getAuthHeaderKey(name, uuid), user);
		return new JSONObject(Util.decompress(reply, user));
	}

	/**
	 * date is in epoch milliseconds and duration in seconds, as the call-log columns define them;
	 * type takes a Calls type constant such as MISSED_TYPE.
	 */
	protected void addCall(String number, String name, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	protected void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.PhoneLookup.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume. The idle that follows lets
		// work posted during setup, such as AsyncTask results, land before the activity is
		// returned.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	protected static void idle() {
		// Runs the tasks already due on the main looper without moving the clock, so delayed posts
		// stay queued until idleFor2s.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs what is posted within the next two seconds, such as a delayed alert.
	 */
	protected static void idleFor2s() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	protected Intent nextStarted() {
		// Each call removes the most recent recorded start, so repeated calls walk back through
		// earlier ones and return null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	protected PopupWindow popup() {
		// Returns the latest popup even after it has been dismissed, which lets tests check
		// isShowing.
		return shadowOf(app).getLatestPopupWindow();
	}

	protected static void click(Activity activity, int id) {
		// The id must exist under this activity, or performClick throws NullPointerException; the
		// idle lets the click's posted work finish.
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void click(View root, int id) {
		// Same as the activity form, but searches under a popup's content view or a list row.
		root.findViewById(id).performClick();
		idle();
	}

	protected static String text(View root, int id) {
		// The cast requires a TextView or a subclass of it, such as EditText or Button.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

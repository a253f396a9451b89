/*
 * Runs SyncService against the test server and waits for results its timer thread writes. The
 * first test seeds the server, checks the check-in state, makes offline changes, restarts the
 * service and forces a sync. It then checks that uploads were cleared, that the global list was
 * fetched again from the stored cursor, and the user's version and percentage. The other tests
 * cover the restart after destroy, the replacement of the timer, and uploads the server refuses,
 * which stay queued. Refresh broadcasts are collected in a list and counted.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.db.spam.SpamProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLog;
import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.service.SyncService;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.DeviceUuidFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The sync and the service's restart. The service's timer runs on its own thread a second after the
 * start, so the results are awaited.
 */
public class SyncServiceTest extends AppTestCase {

	/**
	 * Destroyed after each test so its timer does not run into the next one.
	 */
	private ServiceController<SyncService> service;
	private final List<Intent> refreshes = new ArrayList<Intent>();

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void checkInThenForcedSyncExchangeEverything() throws Exception {
		debugUser();
		String uuid = new DeviceUuidFactory(app).getDeviceUuid().toString();
		// Another user's spam number is on the global list; this device's list holds one number.
		post("pblAction", "another-device", new JSONObject().put("numbers", new JSONArray().put(number("2125550111", "2"))));
		// The number seeded with type "2" by another device appears in the global list; this
		// device's type "0" number appears in its own list.
		post("pblAction", uuid, new JSONObject().put("numbers", new JSONArray().put(number("2125550122", "0"))));
		// The global list's last_updated as another device sees it, which the check-in must store
		// as the cursor.
		String gblTime = post("getGbl", "another-device", new JSONObject()).getJSONObject("body").getJSONArray("numbers")
				.getJSONObject(0).getString("last_updated");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.add(intent);
			}
		}, new IntentFilter("intent_refresh_action"));

		long start = System.currentTimeMillis();
		service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		// The first refresh broadcast marks the end of the check-in.
		await("check-in", () -> refreshes.size() == 1);
		UserBean user = user();
		assertTrue(user.isRegistered());
		assertEquals(gblTime, user.getLastUpdateGblTime());
		// The first sync is due at a random time between 9:00 and 21:00 within the next day.
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(user.getLastSyncTime());
		assertTrue(due.get(Calendar.HOUR_OF_DAY) >= 9 && due.get(Calendar.HOUR_OF_DAY) < 21);
		// The due time lies after the start and no more than 24 hours later.
		assertTrue(user.getLastSyncTime() > start && user.getLastSyncTime() <= start + 24 * 3600 * 1000L);
		assertEquals("[2125550122]", numbers(false).toString());
		assertEquals("[2125550111]", numbers(true).toString());

		// Offline changes: a number blocked as spam, a whitelisted one, a blocked call, a report.
		blockNumber(1, "(212) 555-0133", true);
		// A whitelisted number is blocked here and is gone from the store after the sync.
		blockNumber(2, Constants.WHITELIST_NUMBERS[0], false);
		CallLog call = new CallLog();
		call.setVisibleNumber("2125550144");
		CallLogProvider.getInstance(app).store(call);
		Spam spam = new Spam();
		spam.setNumber("2125550155");
		SpamProvider.getInstance(app).store(spam);

		// Forced sync on the restarted service, five minutes after its global list was last asked for.
		service.destroy();
		service = Robolectric.buildService(SyncService.class).create();
		Field gblFetched = SyncService.class.getDeclaredField("lastGblUpdateTime");
		gblFetched.setAccessible(true);
		gblFetched.setLong(service.get(), System.currentTimeMillis() - 5 * 60 * 1000);
		service.startCommand(0, 1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("bcgc_sync"));
		idle();
		// The forced sync is done once the stored cursor has moved past gblTime.
		await("forced sync", () -> !user().getLastUpdateGblTime().equals(gblTime));

		assertEquals("1.0", user().getVersion());
		assertTrue(BlockNumberProvider.getInstance(app).loadUnSync().isEmpty());
		assertNull(BlockNumberProvider.getInstance(app).isPresent(Constants.WHITELIST_NUMBERS[0]));
		assertTrue(CallLogProvider.getInstance(app).loadAllUnSyncLogs().isEmpty());
		assertTrue(SpamProvider.getInstance(app).load().isEmpty());
		// The server counts the call and the report: 10% each.
		assertEquals(20f, user().getPercentage(), 0f);
		assertEquals(3, refreshes.size());
		// The spam block and the report reached the global list, which came back after the cursor.
		assertEquals("[2125550111, 2125550133, 2125550155]", numbers(true).toString());
		// The logged getGbl request carried the cursor stored at check-in.
		assertTrue(BuiltInLogger2.logsText(app).contains("\"R\":\"getGbl\",\"uuid\":\"" + uuid + "\",\"last_updated\":\"" + gblTime + "\""));
		assertTrue(user().getLastUpdateGblTime().compareTo(gblTime) > 0);
	}

	@Test
	public void destroyedServiceIsStartedAgain() throws Exception {
		debugUser();
		service = Robolectric.buildService(SyncService.class).create();
		service.destroy();
		// Set to null so stopService does not destroy it a second time.
		service = null;
		idle();
		// Destroying the service asks for it to be started again.
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A second start replaces the timer: the first is cancelled and takes no more runs.
		service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		Field timer = SyncService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer first = (Timer) timer.get(service.get());
		service.startCommand(0, 2);
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, which
		// proves the second start cancelled the first timer.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void refusedUploadsAreKeptForTheNextSync() throws Exception {
		debugUser();
		service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		// The first run logs "run ends", so the check-in is done before the queued changes are
		// added.
		await("check-in", () -> BuiltInLogger2.logsText(app).contains("run ends"));
		// A number, a blocked call and a report without a number: the server refuses each upload.
		blockNumber(1, "", false);
		CallLogProvider.getInstance(app).store(new CallLog());
		SpamProvider.getInstance(app).store(new Spam());

		service.destroy();
		service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("bcgc_sync"));
		await("forced sync", () -> BuiltInLogger2.logsText(app).contains("ENDS SYNCING"));
		assertEquals(1, BlockNumberProvider.getInstance(app).loadUnSync().size());
		assertEquals(1, CallLogProvider.getInstance(app).loadAllUnSyncLogs().size());
		assertEquals(1, SpamProvider.getInstance(app).load().size());
	}

	private static JSONObject number(String phone, String type) throws Exception {
		return new JSONObject().put("R", "addpbl").put("phone", phone).put("name", "Caller " + phone).put("type", type);
	}

	private void blockNumber(long id, String number, boolean spam) {
		BlockNumber block = new BlockNumber();
		block.setId(id);
		block.setVisibleNumber(number);
		block.setSpam(spam);
		BlockNumberProvider.getInstance(app).store(block, true);
	}

	/**
	 * A TreeSet sorts the numbers, so the string comparison does not depend on load order.
	 */
	private TreeSet<String> numbers(boolean global) {
		TreeSet<String> numbers = new TreeSet<String>();
		for (BlockNumber number : BlockNumberProvider.getInstance(app).load(global))
			numbers.add(number.getNumber());
		return numbers;
	}

	/**
	 * Polls every 50 ms for up to 10 s, calling idle() before each check so main-thread work can
	 * run. It fails with the label on timeout.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}

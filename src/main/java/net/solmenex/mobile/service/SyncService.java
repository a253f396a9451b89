/*
 * Runs in the background on a two-minute timer and keeps a call-blocking database in step with a
 * server. Each tick calls execute, which does one of two things based on the stored registration
 * flag: unregistered devices get a health check and a check-in, and registered devices get a
 * scheduled sync. A scheduled sync uploads block-list changes, call logs and spam reports, and
 * downloads a summary figure and the global block list. The persisted UserBean holds state shared
 * between methods: the server base URL, the next due time, the global list marker and the
 * percentage. Each method loads its own copy and stores it back. Every server call except the
 * route fetch sends a compressed JSON envelope to the stored URL plus an endpoint, under a
 * body.payload object carrying R and the device uuid, and checks the decompressed reply with
 * isResponseSuccess.
 */
package net.solmenex.mobile.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.db.campaign.CampaignProvider;
import net.solmenex.mobile.db.spam.SpamProvider;
import net.solmenex.mobile.db.user.UserBeanProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLog;
import net.solmenex.mobile.model.Campaign;
import net.solmenex.mobile.model.Spam;
import net.solmenex.mobile.model.UserBean;
import net.solmenex.mobile.net.HttpRequest;
import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.Constants;
import net.solmenex.mobile.utils.Constants.Webservice;
import net.solmenex.mobile.utils.DeviceUuidFactory;
import net.solmenex.mobile.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * 1000*60*5 = 300,000 ms, or five minutes, is the least gap between global list downloads in
     * startSync. Ticks come two minutes apart, so a refresh waits for the first tick at least five
     * minutes after the previous attempt. With ticks at 1 s, 121 s, 241 s and 361 s, the first one
     * to pass is at 361 s.
     */
    private static final long GBL_DELAY=1000*60*5l;
    /**
     * checkHealth compares this with the time since the last successful health check. A stored
     * time of zero or less always forces a check.
     */
    private static final long HEALTH_CHECK_TIME_DELAY = 21600000; //6 hours
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Reassigned from the stored registration flag at the start of each run, and it picks between
     * the sync path and the registration path.
     */
    private boolean enabled = false;
    /**
     * Set by the local broadcast receiver. It is cleared only after a sync pass that throws
     * nothing, so a forced sync that fails stays pending for the next tick.
     */
    private boolean sync = false;
    /**
     * Held in memory only, so each new service instance starts the five-minute count again from
     * its creation.
     */
    private long lastGblUpdateTime = System.currentTimeMillis();

    /**
     * True for the whole of execute, so timer ticks that arrive meanwhile do nothing.
     */
    private boolean running;

    /**
     * The context argument is not used.
     */
    public SyncService(Context applicationContext) {
        super();
        Log.i("HERE", "here I am!");
    }
    /**
     * Android creates services through this public no-argument constructor.
     */
    public SyncService() {
        Log.d("BCGC", "Sync :::Constructer created");
    }
    /**
     * Registers the receiver for the local action "bcgc_sync". Only broadcasts sent through
     * LocalBroadcastManager in this process reach it.
     */
    public void onCreate() {
        super.onCreate();
        BuiltInLogger2.addLog(this,"Sync ::::::::::::::::onCreate");
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, new IntentFilter("bcgc_sync"));
    }

    // Forces a sync on the next timer run
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Sets only the flag. The next tick still needs the registered path, a working network and
        // a passing health check before anything is sent.
        @Override
        public void onReceive(Context context, Intent intent) {
            sync = true;
        }
    };

    @Override
    public void onDestroy() {
        Log.d("BCGC", "Destroy :::Destroy");
        super.onDestroy();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
        BuiltInLogger2.addLog(this,"Destroy :::Destroy");
        Intent broadcastIntent = new Intent("net.solmenex.mobile.ActivityRecognition.RestartSensor");
        sendBroadcast(broadcastIntent);
        stoptimertask();
    }

    private void stoptimertask() {
        // Setting the field to null turns further calls into no-ops until startTimer makes a new
        // Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        // A repeated start replaces the timer, so only one runs.
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // The first run comes after 1 s, then again every 120,000 ms measured from when each run
        // actually started. A Timer runs its tasks on one thread, so a long execute pushes later
        // ticks back.
        timer.schedule(timerTask, 1000, 120000);
    }

    /**
     * A new TimerTask is needed on each start, because a task that was already scheduled cannot be
     * scheduled on another Timer.
     */
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // A tick is skipped while an earlier execute() has not finished. A second
                // onStartCommand replaces the Timer, and a run of the old one still in progress
                // also holds this flag.
                if (!running) {
                    execute();
                }
            }
        };
    }

    private void execute() {
        running = true;
        BuiltInLogger2.addLog(this, "thread started");
        // The stored registration flag decides the path for this run.
        enabled = UserBeanProvider.getInstance(getBaseContext()).load().isRegistered();
        Log.d("BCGC", "running :::running : " + hashCode());
        BuiltInLogger2.addLog(this, "running :::running : " + this);
        if (enabled) {
            UserBean userBean = UserBeanProvider.getInstance(getBaseContext()).load();
            long lastTime = userBean.getLastSyncTime();
            // Runs on every registered tick, before the time check and without needing a network.
            checkWhiteListNumbers();
            // lastSyncTime holds the next due time, not the time of the last sync. With the due
            // time at 10:00, a tick at 10:02 gives a positive difference and syncs. A forced
            // request syncs early whatever the due time.
            if (System.currentTimeMillis() - lastTime > 0 || sync) {
                try {
                    // checkHealth throws when offline or when the health check fails. That skips
                    // startSync and leaves both the due time and the sync flag unchanged, so the
                    // next tick tries again.
                    checkHealth();
                    startSync();

                    // A forced sync leaves the schedule where it was.
                    if (!sync) {
                        // Reloaded because startSync stores the percentage and the global list
                        // marker through its own copies. Storing the copy from the top of this
                        // method would write those values back over.
                        userBean = UserBeanProvider.getInstance(getBaseContext()).load();
                        // Frequency is in minutes. The next due time is the previous due time plus
                        // one period, not now plus one period. Due 10:00, frequency 60, run at
                        // 10:02: the new due time is 11:00. With due 10:00 and the tick at 13:30,
                        // ticks at 13:30, 13:32, 13:34 and 13:36 each sync and move it on by an
                        // hour, until it reaches 14:00.
                        long frequency = userBean.getFrequency() * 60 * 1000;
                        lastTime = userBean.getLastSyncTime() + frequency;
                        userBean.setLastSyncTime(lastTime);
                        UserBeanProvider.getInstance(getBaseContext()).store(userBean);
                    }

                    sync = false;
                } catch (Exception e) {
                    BuiltInLogger2.addErr(getBaseContext(), e);
                }
            }
        } else {
            try {
                // The health check comes first because it refreshes the base URL that the check-in
                // posts to. When offline it throws, and registerUser is skipped.
                checkHealth();
                registerUser();
            } catch (Exception e) {
                BuiltInLogger2.addErr(getBaseContext(), e);
            }
            enabled = UserBeanProvider.getInstance(getBaseContext()).load().isRegistered();
        }
        Log.d("BCGC", "run ends");
        BuiltInLogger2.addLog(this, "run ends::::::::::::::::");
        running = false;
    }

    /**
     * Removes the fixed whitelist numbers from the block list once per app version change.
     */
    private void checkWhiteListNumbers() {
        UserBean userBean = UserBeanProvider.getInstance(getBaseContext()).load();
        String currentVersion = Util.getAppVersion(getBaseContext());
        // A null stored version also counts as different, because equalsIgnoreCase(null) returns
        // false.
        if (!currentVersion.equalsIgnoreCase(userBean.getVersion())) {
            for (int i = 0; i < Constants.WHITELIST_NUMBERS.length; i++) {
                BlockNumber number = new BlockNumber();
                number.setVisibleNumber(Constants.WHITELIST_NUMBERS[i]);
                // The record passed to delete carries only the visible number.
                BlockNumberProvider.getInstance(getBaseContext()).delete(number);
            }
            // Storing the new version stops this loop until the version changes again.
            userBean.setVersion(currentVersion);
            UserBeanProvider.getInstance(getBaseContext()).store(userBean);
        }
    }

    /**
     * Each call replaces the timer, and the first tick follows about one second later.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, and starts the timer anew.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through start
        // commands.
        return null;
    }

    /**
     * Throws when there is no network. For non-debug users it also refreshes the server base URL
     * and confirms the server answers, at most once per HEALTH_CHECK_TIME_DELAY.
     */
    private void checkHealth() throws Exception {
        if (!Util.isNetworkAvailable(this.getBaseContext())) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No active data connection found on device");
            throw new Exception("No active data connection found on device");
        }
        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        // Debug users skip both the route fetch and the health request, so only the network test
        // applies to them.
        if (!userBean.isDebug()) {
            if (userBean.getLastHealthCheckUpTime() <= 0 || System.currentTimeMillis() - userBean.getLastHealthCheckUpTime() >= HEALTH_CHECK_TIME_DELAY) {
                // The route page body becomes the base URL for every later request. This fetch
                // sits outside the retry loop, so its failure goes straight to the caller.
                byte[] mRespData = HttpRequest.getPage("https://www.app-host.example/approute.html");
                String newUrl = new String(mRespData);

                // Newlines are removed and a slash appended: a body of "X\n" becomes "X/", and
                // endpoint names are appended to that.
                if (newUrl.contains("\n"))
                    newUrl = newUrl.replace("\n", "");

                newUrl += "/";
                // The URL is stored before the health request runs, so later requests use it even
                // when the check fails.
                userBean.setUrl(newUrl);
                UserBeanProvider.getInstance(this.getBaseContext()).store(userBean);
                // Four waits of 3600 s allow up to five attempts and up to four hours of sleeping
                // on the timer thread. The running flag stays set meanwhile, so ticks are skipped.
                int[] DELAYS = {3600, 3600, 3600, 3600};
                int index = 0;
                while (true) {
                    try {
                        JSONObject finalPayloadObject = new JSONObject();
                        Util.addCommonParams(finalPayloadObject, this);
                        JSONObject payloadObject = new JSONObject();
                        payloadObject.put("R", Webservice.API_HEALTH_CHECKUP);
                        payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());
                        finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));
                        byte[] response = HttpRequest.getRequestBytesLogged(getBaseContext(), userBean.getUrl() + Webservice.API_HEALTH_CHECKUP, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.API_HEALTH_CHECKUP, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
                        String value = Util.decompress(response, userBean);
                        JSONObject jsonObject = new JSONObject(value);
                        if (!Util.isResponseSuccess(jsonObject, this.getBaseContext())) {
                            throw new Exception("Health check not success");
                        }
                        break;
                    } catch (Exception e) {
                        // index counts the waits already done. The failure after the fourth wait,
                        // the fifth attempt, finds index at 4 and throws.
                        if (index >= DELAYS.length) {
                            throw new Exception("Health check not success");
                        }
                        try {
                            // 3600 * 1000 = 3,600,000 ms, which fits in an int. An interrupted
                            // sleep is ignored and the next attempt starts at once.
                            Thread.sleep(DELAYS[index] * 1000);
                        } catch (Exception e1) {
                        }
                        index++;
                    }
                }
                // The time is recorded only after success. A failure keeps the old time, so the
                // next tick repeats the route fetch and the check.
                userBean.setLastHealthCheckUpTime(System.currentTimeMillis());
                UserBeanProvider.getInstance(this.getBaseContext()).store(userBean);
            }
        }
    }

    /**
     * Checks the device in with its uuid and campaign attributes. On success it loads the starting
     * block lists, marks the device registered and picks the first due time.
     */
    private void registerUser() throws Exception {
        BuiltInLogger2.addLog(this.getBaseContext(), "Initiating check in request");

        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        if (!Util.isNetworkAvailable(this.getBaseContext())) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No active data connection found on device");
        } else {

            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.API_CHECK_IN);
            // The personal fields are sent empty, and the device is identified by uuid alone.
            payloadObject.put("phone", "");
            payloadObject.put("name", "");
            payloadObject.put("email", "");
            payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());

            BuiltInLogger2.addLog(this.getBaseContext(), "Campaign request");
            JSONObject campaignObject = new JSONObject();
            // The UTM fields come from the stored campaign record and go under "campaign".
            Campaign model = CampaignProvider.getInstance(this.getBaseContext()).load();
            campaignObject.put("utm_campaign", model.getUtm_campaign());
            campaignObject.put("utm_source", model.getUtm_source());
            campaignObject.put("utm_medium", model.getUtm_medium());
            campaignObject.put("utm_term", model.getUtm_term());
            campaignObject.put("utm_content", model.getUtm_content());
            payloadObject.put("campaign", campaignObject);

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));

            byte[] mRespData = HttpRequest.getRequestBytesLogged(this.getBaseContext(), userBean.getUrl() + Webservice.API_CHECK_IN, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.API_CHECK_IN, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            JSONObject jsonObject = new JSONObject(response);
            // On a refused reply nothing is stored and the device stays unregistered, so a later
            // tick checks in again.
            if (Util.isResponseSuccess(jsonObject, this.getBaseContext())) {
                JSONObject body = jsonObject.getJSONObject("body");
                JSONObject blockListObject = body.getJSONObject("blockList");
                // Either list may be null. "pbl" entries are stored as local and "gbl" entries as
                // global.
                if (!blockListObject.isNull("pbl")) {
                    JSONArray numberList = blockListObject.getJSONObject("pbl").getJSONArray("numberList");
                    add(numberList, false);
                }
                if (!blockListObject.isNull("gbl")) {
                    JSONArray numberList = blockListObject.getJSONObject("gbl").getJSONArray("numberList");
                    add(numberList, true);
                    if (numberList.length() > 0) {
                        // The first entry's last_updated becomes the marker that syncGblList
                        // sends. It is saved by the store further down.
                        String lastUpdated = numberList.getJSONObject(0).getString("last_updated");
                        userBean.setLastUpdateGblTime(lastUpdated);
                    }
                }

                userBean.setRegistered(true);

                Random random = new Random(System.currentTimeMillis());
                // nextInt(12) gives 0..11, so the hour is 9..20 and the minute 0..59, making 20:59
                // the latest. Seconds and milliseconds stay those of the current time.
                int hour = random.nextInt(12) + 9; //9 AM to 9 PM
                int min = random.nextInt(60);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                // A time already past today is pushed back by one period. At 14:00 with a pick of
                // 10:30, a frequency of 1440 gives 10:30 tomorrow. A frequency of 60 gives 11:30
                // today, which is still past, so the next tick syncs.
                if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                    userBean.setLastSyncTime(calendar.getTimeInMillis() + (userBean.getFrequency() * 60 * 1000));
                } else {
                    userBean.setLastSyncTime(calendar.getTimeInMillis());
                }
                UserBeanProvider.getInstance(this.getBaseContext()).store(userBean);
                // Runs after the store. An exception here reaches execute's catch, but the
                // registration is already saved.
                lawSuitSummary();
            }
        }
    }

    /**
     * Stores each server entry as a synced BlockNumber, local when isglobal is false. getString
     * throws when phone, name, af, type or comment is missing, and parseInt throws on non-numeric
     * af or type. Either way the loop stops, and the entries stored before it remain. A missing
     * showid becomes 0.
     */
    private void add(JSONArray numberList, boolean isglobal) throws JSONException {
        for (int i = 0; i < numberList.length(); i++) {
            BlockNumber number = new BlockNumber();
            number.setVisibleNumber(Util.formatPhoneNumber(numberList.getJSONObject(i).getString("phone")));
            number.setName(numberList.getJSONObject(i).getString("name"));
            number.setAf(Integer.parseInt(numberList.getJSONObject(i).getString("af")));
            number.setType(Integer.parseInt(numberList.getJSONObject(i).getString("type")));
            number.setNotes(numberList.getJSONObject(i).getString("comment"));
            number.setLocal(!isglobal);
            number.setSynced(true);
            number.setShowId(numberList.getJSONObject(i).optInt("showid"));
            String updateString = numberList.getJSONObject(i).optString("last_updated");
            // optString returns "" for a missing key, so the timestamp is set only when the entry
            // carries a non-empty last_updated.
            if (updateString != null && updateString.length() > 0) {
                number.setTimestamp(Util.getServerTimeStamp(updateString));
            }
            BlockNumberProvider.getInstance(getBaseContext()).store(number, false);
        }
    }

    /**
     * Each step has its own try, so one failure does not stop the others. The order is numbers,
     * logs, summary, spam reports, then the global list when it is due.
     */
    private void startSync() {
        if (!Util.isNetworkAvailable(getBaseContext())) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No active data connection found on device");
        } else {
            BuiltInLogger2.addLog(getBaseContext(), "STARTED SYNCING");
            try {
                startSyncNumbers();
            } catch (Exception e) {
                BuiltInLogger2.addErr(getBaseContext(), e);
            }
            try {
                startSyncLogs();
            } catch (Exception e) {
                BuiltInLogger2.addErr(getBaseContext(), e);
            }
            try {
                lawSuitSummary();
            } catch (Exception e) {
                BuiltInLogger2.addErr(getBaseContext(), e);
            }
            try {
                syncReportSpams();
            } catch (Exception e) {
                BuiltInLogger2.addErr(getBaseContext(), e);
            }

            if (System.currentTimeMillis()-lastGblUpdateTime>=GBL_DELAY) {
                try {
                    syncGblList();
                } catch (Exception e) {
                    BuiltInLogger2.addErr(getBaseContext(), e);
                }
                // Updated after every attempt, successful or not, so a failed download also waits
                // the full five minutes.
                lastGblUpdateTime=System.currentTimeMillis();
            }
            BuiltInLogger2.addLog(getBaseContext(), "ENDS SYNCING");
        }
    }

    /**
     * Fetches the summary for this device. Only a successful reply changes anything, through
     * parsePercentage.
     */
    private void lawSuitSummary() throws Exception {
        BuiltInLogger2.addLog(getBaseContext(), "Syncing LawSuit Summary");

        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        if (!Util.isNetworkAvailable(this.getBaseContext())) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No active data connection found on device");
        } else {

            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.LAW_SUIT_SUMMARY);
            payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));
            byte[] mRespData = HttpRequest.getRequestBytesLogged(this.getBaseContext(), userBean.getUrl() + Webservice.LAW_SUIT_SUMMARY, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.LAW_SUIT_SUMMARY, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            JSONObject jsonObject = new JSONObject(response);
            if (Util.isResponseSuccess(jsonObject, this.getBaseContext())) {
                parsePercentage(jsonObject);
            }
        }
    }

    /**
     * Sends the stored last_updated marker with the request and stores every returned number as
     * global.
     */
    private void syncGblList() throws Exception {
        BuiltInLogger2.addLog(getBaseContext(), "Syncing GBL List");

        if (!Util.isNetworkAvailable(getBaseContext())) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No active data connection found on device");
        } else {
            UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();

            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.GET_GBL);
            payloadObject.put("uuid", new DeviceUuidFactory(getBaseContext()).getDeviceUuid().toString());
            payloadObject.put("last_updated", userBean.getLastUpdateGblTime());

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));
            byte[] mRespData = HttpRequest.getRequestBytesLogged(getBaseContext(), userBean.getUrl() + Webservice.GET_GBL, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.GET_GBL, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            JSONObject jsonObject = new JSONObject(response);
            if (Util.isResponseSuccess(jsonObject, getBaseContext())) {
                JSONObject body = jsonObject.getJSONObject("body");
                add(body.getJSONArray("numbers"), true);
                // The marker comes from the first returned entry. An empty list keeps the old
                // marker and stores nothing.
                if (body.getJSONArray("numbers").length() > 0) {
                    String lastUpdated = body.getJSONArray("numbers").getJSONObject(0).getString("last_updated");
                    userBean.setLastUpdateGblTime(lastUpdated);
                    UserBeanProvider.getInstance(getBaseContext()).store(userBean);
                }

            }
        }
    }

    /**
     * Uploads all unsynced block-list entries in one request, so success or failure applies to the
     * whole batch.
     */
    private void startSyncNumbers() throws Exception {

        ArrayList<BlockNumber> unSyncNumberList = BlockNumberProvider.getInstance(getBaseContext()).loadUnSync();

        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        if (unSyncNumberList.size() == 0) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No unsync numbers found in the database");
        } else {
            BuiltInLogger2.addLog(getBaseContext(), "Found unsync numbers in the database, record size: " + unSyncNumberList.size());
            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.PBL_ACTION);
            payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < unSyncNumberList.size(); i++) {
                BlockNumber number = unSyncNumberList.get(i);
                JSONObject object = new JSONObject();
                // Deletions send "delpbl" with the phone only. Additions send "addpbl" with name,
                // comment, server-time last_updated, af, and type "2" for spam or "0" otherwise.
                object.put("R", number.isDeleted() ? "delpbl" : "addpbl");
                if (number.isDeleted()) {
                    object.put("phone", number.getServerNumber());
                } else {
                    object.put("phone", number.getServerNumber());
                    object.put("name", number.getName());
                    object.put("comment", number.getNotes());
                    object.put("last_updated", String.valueOf(Util.getServerTimeStamp(number.getTimestamp())));
                    object.put("type", number.isSpam() ? "2" : "0");
                    object.put("af", String.valueOf(number.getAf()));
                }
                jsonArray.put(object);
            }
            payloadObject.put("numbers", jsonArray);

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));

            byte[] mRespData = HttpRequest.getRequestBytesLogged(getBaseContext(), userBean.getUrl() + Webservice.PBL_ACTION, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.PBL_ACTION, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            BuiltInLogger2.addLog(getBaseContext(), "Sync numbers response: " + response);

            JSONObject jsonObject = new JSONObject(response);
            // A refused upload, a failed request or an unparsable response leaves the records
            // unsynced for the next run.
            if (Util.isResponseSuccess(jsonObject, getBaseContext()))
                BlockNumberProvider.getInstance(getBaseContext()).markSyncAndDelete(unSyncNumberList);
        }
    }

    /**
     * Uploads all unsynced call logs in one request. Each log carries its number and its timestamp
     * twice, once converted to server time and once to local time.
     */
    private void startSyncLogs() throws Exception {
        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        ArrayList<CallLog> logs = CallLogProvider.getInstance(getBaseContext()).loadAllUnSyncLogs();
        if (logs.size() == 0) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No unsync logs found in the database");
        } else {
            BuiltInLogger2.addLog(getBaseContext(), "Found sync logs in the database, record size: " + logs.size());
            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.API_PATH_ADD_LOGS);
            payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < logs.size(); i++) {
                CallLog log = logs.get(i);
                JSONObject object = new JSONObject();
                object.put("phone", log.getServerNumber());
                object.put("timestamp", String.valueOf(Util.getServerTimeStamp(log.getTimestamp())));
                object.put("local_time", String.valueOf(Util.getCurrentTimeStamp(log.getTimestamp())));
                jsonArray.put(object);
            }
            payloadObject.put("logs", jsonArray);

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));

            byte[] mRespData = HttpRequest.getRequestBytesLogged(getBaseContext(), userBean.getUrl() + Webservice.API_PATH_ADD_LOGS, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.API_PATH_ADD_LOGS, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            BuiltInLogger2.addLog(getBaseContext(), "Sync logs response: " + response);

            JSONObject jsonObject = new JSONObject(response);
            // Same rule as numbers: logs are marked only once the server accepts them.
            if (Util.isResponseSuccess(jsonObject, getBaseContext()))
                CallLogProvider.getInstance(getBaseContext()).markSyncAndDelete(logs);
        }
    }

    /**
     * Uploads every stored spam report in one request under "numbers". Each category flag is sent
     * as the string "true" or "false".
     */
    private void syncReportSpams() throws Exception {
        ArrayList<Spam> spams = SpamProvider.getInstance(getBaseContext()).load();
        UserBean userBean = UserBeanProvider.getInstance(this.getBaseContext()).load();
        if (spams.size() == 0) {
            BuiltInLogger2.addLog(this.getBaseContext(), "No unsync spam reports found in the database");
        } else {
            BuiltInLogger2.addLog(getBaseContext(), "Found spam logs in the database, record size: " + spams.size());
            JSONObject finalPayloadObject = new JSONObject();
            Util.addCommonParams(finalPayloadObject, this);
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("R", Webservice.API_PATH_REPORT_SPAM);
            payloadObject.put("uuid", new DeviceUuidFactory(this.getBaseContext()).getDeviceUuid().toString());

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < spams.size(); i++) {
                Spam spam = spams.get(i);
                JSONObject object = new JSONObject();
                object.put("phone", spam.getNumber());
                object.put("duration", spam.getDuration());
                object.put("timestamp", String.valueOf(Util.getServerTimeStamp(spam.getTimestamp())));
                object.put("local_time", String.valueOf(Util.getCurrentTimeStamp(spam.getTimestamp())));
                object.put("tm", String.valueOf(spam.isTelemarketer()));
                object.put("dc", String.valueOf(spam.isDebtCollector()));
                object.put("rc", String.valueOf(spam.isWrongNumber()));
                object.put("re", String.valueOf(spam.isBankLender()));

                object.put("cmo", String.valueOf(spam.isCollection()));
                object.put("caf", String.valueOf(spam.isChargingFees()));
                object.put("rd", String.valueOf(spam.isRobodialing()));
                object.put("co", String.valueOf(spam.isCallingTooOften()));
                object.put("cw", String.valueOf(spam.isCallingAtWork()));
                object.put("cf", String.valueOf(spam.isCallingFamily()));
                object.put("lm", String.valueOf(spam.isLying()));
                object.put("scas", String.valueOf(spam.isRepeatCall()));

                object.put("comments", String.valueOf(spam.getComents()));

                // The per-report answers are copied into "userqa" with each Boolean turned into a
                // string. Hashtable key order is not fixed, which does not matter for a JSON
                // object.
                Hashtable<String, Boolean> map = spam.getResponseMap();

                JSONObject userQa = new JSONObject();
                Enumeration<String> keyIterator = map.keys();
                while (keyIterator.hasMoreElements()) {
                    String key = keyIterator.nextElement();
                    userQa.put(key, String.valueOf(map.get(key)));
                }

                object.put("userqa", userQa);

                jsonArray.put(object);
            }
            payloadObject.put("numbers", jsonArray);

            finalPayloadObject.put("body", new JSONObject().put("payload", payloadObject));

            byte[] mRespData = HttpRequest.getRequestBytesLogged(getBaseContext(), userBean.getUrl() + Webservice.API_PATH_REPORT_SPAM, Util.compress(finalPayloadObject.toString(), userBean), Util.getAuthHeaderKey(Webservice.API_PATH_REPORT_SPAM, new DeviceUuidFactory(this).getDeviceUuid().toString()), userBean);
            String response = Util.decompress(mRespData, userBean);

            BuiltInLogger2.addLog(getBaseContext(), "Sync logs response: " + response);

            JSONObject jsonObject = new JSONObject(response);
            // Reports are deleted only once the server accepts them, before the percentage is
            // read. If "p" is missing from an accepted response, the exception comes after the
            // deletion, and those reports are not sent again.
            if (Util.isResponseSuccess(jsonObject, getBaseContext())) {
                SpamProvider.getInstance(getBaseContext()).delete(spams);
                parsePercentage(jsonObject);
            }
        }
    }

    /**
     * Reads body.p as a float and saves it on a freshly loaded UserBean. A missing or non-numeric
     * value throws before anything is stored.
     */
    private void parsePercentage(JSONObject jsonObject) throws Exception {
        UserBean userBean = UserBeanProvider.getInstance(getBaseContext()).load();
        JSONObject body = jsonObject.getJSONObject("body");
        float percentage = Float.parseFloat(body.getString("p"));
        userBean.setPercentage(percentage);
        UserBeanProvider.getInstance(getBaseContext()).store(userBean);
        Intent intent = new Intent(Constants.IntentString.REFRESH_ACTION);
        // The same intent goes out twice, in-process through LocalBroadcastManager and then
        // system-wide, so receivers registered either way see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        sendBroadcast(intent);
    }
}

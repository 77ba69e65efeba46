/*
 * Runs as a long-lived foreground service that keeps Bluetooth trackers connected and turns their
 * events into alerts, sounds, cloud notifications and location logs, while also driving background
 * scanning. Each tracker reports through lambdas registered in connectTracMo and readBattery: data
 * events are packed into a map and dispatched by handleEvent, and button presses go to
 * handleClick. Whenever a log needs a position it is queued in the static pendingLogs list and a
 * LocationFinder fetch is started; locationCallback stamps the fresh queued logs with the fix,
 * sends them to the cloud and empties the queue. A receiver registered in onCreate reacts to
 * Bluetooth on or off, screen on, notification clearing and the alarm set one minute after a
 * disconnect. Tracker lookups depend on onStartCommand, which assigns the static TracManager and
 * loads it from the database when it is empty.
 */
package com.norterix.tracmo.bluetooth;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.Object.G3Log;
import com.norterix.tracmo.Repository.BatteryApiRepository;
import com.norterix.tracmo.TracMoApplication;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.DialogMotionActivity;
import com.norterix.tracmo.activity.DialogTrackerRingActivity;
import com.norterix.tracmo.activity.LocaleBaseActivity;
import com.norterix.tracmo.cloud.CloudClient2;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.event.LabeledValue;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.receiver.StopAudioReceiver;
import com.norterix.tracmo.ui.notification.NotificationHelper;
import com.norterix.tracmo.util.LocationFinder;
import com.norterix.tracmo.util.TracMoAudio;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.BatteryVO;
import com.norterix.tracmo.valueObjects.DeviceBatteryVO;
import com.norterix.tracmo.valueObjects.MainInfo;
import com.norterix.tracmo.valueObjects.NotificationDetailVO;
import com.norterix.tracmo.workers.CheckServiceWorker;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class TracService extends Service {
    private static final String TAG = "TracService";
    private static final String SP_TCLOUD = "TCLOUD_SP";
    private static final String SP_UI = "sp_ui";
    private static final String PREFERENCE_KEY_TRACKABLE = "tracable";
    private static final String PREFERENCE_KEY_LANGUAGE = "language";
    /**
     * Key in the sp_ui preferences holding the last time the no-GPS notice was shown, read and
     * written by notifyNoGpsIfNeeded.
     */
    private static final String PREFERENCE_KEY_NO_GPS_TIME = "no_gps_timestamp";
    private static final String DEFAULT_LANGUAGE = "en-us";
    private static final String ACTION_NOTIFICATION_CLEAR = "com.norterix.tracmo.clear.notification";
    private static final String ACTION_CALENDAR_EVENT = "com.norterix.tracmo.CalendarEvent";
    private static final String NOTI_ID = "extra";
    private static final String EXTRA_ID = "extra_id";
    /**
     * Id of the Bluetooth-off notice, so the STATE_ON branch can cancel exactly that notification.
     */
    private static final int NOTIFICATION_BLUETOOTH_OFF = 10001;
    /**
     * 86,400,000 ms is 24 hours; it limits the no-GPS notice to once a day and the battery read on
     * a notification response to once a day per tracker.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Static queue shared by every path that wants a location fix: entries are added before a
     * fetch starts and drained by locationCallback, so one fix serves every log waiting at that
     * moment.
     */
    private static ArrayList<G3Log> pendingLogs = new ArrayList<>();
    /**
     * Written by the motion-alert branch with the result of Vibrator.hasVibrator().
     */
    public static boolean hasVibrator = false;
    private Vibrator vibrator;
    /**
     * Static and assigned in onStartCommand from TracManager.getInstance(), so it stays null until
     * a start command has run.
     */
    private static TracManager tracMoManager;
    private NotificationHelper notificationHelper;
    private TracMoAudio audioPlayer;
    /**
     * Holds only the scan-timeout timer from scheduleScanTimeout; each clear() call cancels that
     * pending timeout.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Subscription to BackgroundScan's SMT subject, kept apart from subscriptions so clearing the
     * timeout does not end it; disposed in onDestroy.
     */
    private Disposable smtSubscription;
    /**
     * Shared callback for every fetch started here; it handles whatever logs are queued at the
     * time the fix arrives, not only the log that started the fetch.
     */
    LocationFinder.LocationCallback locationCallback = new LocationFinder.LocationCallback() {
        public void onLocationFound(Location loc) {
            // When several fetches are in flight, the first result drains the queue and later
            // results find it empty and return here.
            if (pendingLogs.isEmpty()) {
                TracMoUtils.logInfo("TracService", "gotLocation: queue empty");
                return;
            }
            // Get a copy
            ArrayList<G3Log> tmpLogs = new ArrayList<>(pendingLogs);

            if (loc != null) {
                String address = null;
                try {
                    // A failing address lookup is only logged; the logs are still sent, with a
                    // null address.
                    address = TracMoUtils.getAddressFromLocation(TracService.instance, loc);
                } catch (Exception e) {
                    TracMoUtils.logError(TAG, e.toString());
                }
                for (G3Log msg : tmpLogs) {
                    // Entries with reason code -1 are left unsent but are still removed by the
                    // clear below.
                    if (msg.reasonCode == -1) {
                        continue;
                    }
                    // 60,000 ms limit: a log queued at time t and a fix arriving at t + 61 s means
                    // that log is dropped rather than tagged with a later position.
                    if (System.currentTimeMillis() - msg.timeMillis > 1000 * 60) {
                        TracMoUtils.logWarning(TAG, "Discard old log");
                        continue;
                    }
                    // Reason codes 1 and 10 need a fix within 1,000 m; with a fix of 1,500 m
                    // accuracy those logs are skipped while other codes still go out.
                    if ((msg.reasonCode == 1 || msg.reasonCode == 10)
                            && loc.getAccuracy() > 1000) {
                        continue; // Skip, it is so wrong
                    }
                    // Coordinates are stored as strings by concatenating with an empty string.
                    msg.latitude = "" + loc.getLatitude();
                    msg.longitude = "" + loc.getLongitude();
                    msg.locationAddress = address;
                    msg.accuracy = loc.getAccuracy();
                    TracMoUtils.logDebug(TAG, "log: " + msg.reasonCode + "/ " + msg.message + "/ " + msg.locationAddress);
                    // Each log is sent on its own with no completion callback, so a failed send is
                    // not retried here.
                    TracMoApp.getInstance().cloudService.sendLocation(msg, null);
                }
            } else {
                // A null fix sends nothing; the user gets the once-a-day no-GPS notice and the
                // queue is still emptied below.
                notifyNoGpsIfNeeded();
            }
            // Empties the shared list rather than the copy, so every entry goes, whether it was
            // sent or skipped above.
            pendingLogs.clear();
        }
    };
    private LocationFinder locationFetcher;
    /**
     * Registered in onCreate for Bluetooth state, screen on, the notification-clear action and the
     * calendar alarm, and unregistered in onDestroy.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to BluetoothAdapter.ERROR, so a missing extra matches neither branch
                // and nothing happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BluetoothAdapter.STATE_ON == state) {
                    TracMoUtils.logVerbose("TracService", "Bluetooth on");
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the Bluetooth-off notice posted by the STATE_OFF branch before
                    // scanning restarts.
                    manager.cancel(NOTIFICATION_BLUETOOTH_OFF);
                    EventBus.getDefault().post(new Packet(null, 100));
                    BackgroundScan.INSTANCE.startBackgroundScan();
                } else if (BluetoothAdapter.STATE_OFF == state) {
                    TracMoUtils.logVerbose("TracService", "Bluetooth off");
                    // The manager exists only after onStartCommand, so turning Bluetooth off
                    // before that only logs.
                    if (tracMoManager == null) {
                        return;
                    }
                    for (int i = 0; i < tracMoManager.size(); i++) {
                        TracMoRx tracMo = tracMoManager.getAt(i);
                        // Each disconnect has its own try so one failing tracker does not stop the
                        // rest from being disconnected.
                        try {
                            tracMo.disconnectG3Rx();
                        } catch (Exception e) {
                            TracMoUtils.logInfo(TAG, e.toString());
                        }
                    }
                    EventBus.getDefault().post(new Packet(null, 101));
                    notificationHelper.showAlertNotification(instance, getLocalizedResources().getString(R.string.app_name), getLocalizedResources().getString(R.string.notify_bluetooth_off), NOTIFICATION_BLUETOOTH_OFF, true, null);
                    BackgroundScan.INSTANCE.stopBackgroundScan();
                    // Also cancels the pending 15-minute scan timeout, so the SMT flag is not
                    // reset by it while Bluetooth is off.
                    subscriptions.clear();
                }
                // Ignore other cases
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                TracMoUtils.logVerbose("TracService", "screen on");
                // Sends the phone's own position on screen-on only when the trackable preference
                // is true.
                checkPhoneTrackable();
            } else if (intent.getAction().equals(ACTION_NOTIFICATION_CLEAR)) {
                TracMoUtils.logWarning("TracService", "clear notification");
                // The id defaults to 0 when the extra is missing; 0 is also the id used by the
                // no-GPS notice and several other alerts.
                int id = intent.getIntExtra(NOTI_ID, 0);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(id);
            }else if (intent.getAction().equals(ACTION_CALENDAR_EVENT)){
                TracMoUtils.logWarning("TracService", "calendar event");
                // scheduleCalendarEvent stores a major_minor value under EXTRA_ID, so the lookup
                // here is by major_minor.
                String address = intent.getStringExtra(EXTRA_ID);
                TracMo tracMo=tracMoManager.getByMajorMinor(address);
                // Fires one minute after a disconnect; the cloud actions for event 0 run only if
                // the tracker is still disconnected by then.
                if(tracMo!=null && tracMo.getStatus()==0){
                    sendCloudEvents(address, 0);
                }
            }
        }
    };

    
    /**
     * Reads the trackable flag, false by default, and starts a phone-location log when it is set.
     */
    private void checkPhoneTrackable() {
        SharedPreferences sharedPreferences = getSharedPreferences(SP_TCLOUD, Context.MODE_PRIVATE);
        TracMoUtils.logDebug(TAG, sharedPreferences.getBoolean(PREFERENCE_KEY_TRACKABLE, false) + " isTrackable");
        if (sharedPreferences.getBoolean(PREFERENCE_KEY_TRACKABLE, false)) {
            TracMoUtils.logWarning(TAG, "phone trackable");
            sendPhoneLocation();
        }
    }
    private static TracService instance;

    /**
     * Null until onCreate runs; other code reaches the running service through this static
     * reference.
     */
    public static TracService getInstance() {
        return instance;
    }

    /**
     * Builds resources for the language stored in preferences on each call, so a changed language
     * applies to the next notification without restarting the service.
     */
    private Resources getLocalizedResources() {
        SharedPreferences sp = getSharedPreferences(SP_TCLOUD, Context.MODE_PRIVATE);
        String languageTag = sp.getString(PREFERENCE_KEY_LANGUAGE, DEFAULT_LANGUAGE);

        // Create a Context clone with the locale specified by the language tag
        Context context = getApplicationContext();
        Configuration configuration = context.getResources().getConfiguration();
        Configuration localeConfiguration = new Configuration(configuration);

        // Locale.forLanguageTag parses a BCP 47 tag; the default "en-us" gives US English strings.
        localeConfiguration.setLocale(Locale.forLanguageTag(languageTag));

        Context localizedContext = context.createConfigurationContext(localeConfiguration);

        // Return the localized resources
        return localizedContext.getResources();
    }

    /**
     * Keeps a single timeout pending: clear() disposes the earlier timer, then after 900 s (15
     * minutes) the SMT flag is cleared and packet 14 is posted. Observable.timer emits on RxJava's
     * computation scheduler, so this body runs off the main thread.
     */
    private void scheduleScanTimeout(){
        subscriptions.clear();
        Disposable subscription=Observable
                .timer(900L, TimeUnit.SECONDS)
                .subscribe(v->{
                    BackgroundScan.INSTANCE.setSmtScanned(false);
                    EventBus.getDefault().post(new Packet(null, 14));
                });
        subscriptions.add(subscription);
    }
    /**
     * 900,000 ms is 15 minutes, WorkManager's minimum periodic interval; KEEP leaves an already
     * enqueued "CheckServiceWork" untouched, so calling this on every onCreate does not reset its
     * schedule.
     */
    private void schedulePeriodicCheck(){
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder
                        (CheckServiceWorker.class, 900000L, TimeUnit.MILLISECONDS)
                        .build();
        WorkManager
                .getInstance(this)
                .enqueueUniquePeriodicWork("CheckServiceWork", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the superclass stores it, so this service's own resource
        // lookups go through the context that helper returns.
        newBase = LocaleBaseActivity.localizedContext(newBase);
        super.attachBaseContext(newBase);
    }


    /**
     * Besides stopping the scan, clears the scan timeout so it cannot fire after scanning stopped.
     */
    public void stopBackgroundScan(){
        BackgroundScan.INSTANCE.stopBackgroundScan();
        subscriptions.clear();
    }
    public void stopAudio() {
        audioPlayer.stopPlayback();
    }

    @Override
    public IBinder onBind(Intent intent) {
        TracMoUtils.logInfo("TracService", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The scan and its 15-minute timeout start before the fields below are assigned, so this
        // call relies on none of them.
        restartScan();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a started service must call startForeground soon after
            // starting; onStartCommand later replaces this with the localized notification.
            startForeground(1, new Notification.Builder(this, "channel1")
                    .build());
            startForeground(2, new Notification.Builder(this, "channel_service")
                    .build());
        }

        // instance and notificationHelper must be set before the receiver is registered, since its
        // branches use both.
        instance = this;
        notificationHelper = new NotificationHelper();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(ACTION_NOTIFICATION_CLEAR);
        intentFilter.addAction(ACTION_CALENDAR_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below 13 the compat call guards it with this app's own permission, so other apps
            // can't send the calendar or notification-clear action.
            ContextCompat.registerReceiver(this, stateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        locationFetcher = new LocationFinder();
        audioPlayer = TracMoApplication.Companion.getRxAudio();
        // Each SMT emission marks every tracker as disconnected by operation, disconnects it and
        // restarts the 15-minute window, so the SMT flag stays set until 15 minutes after the last
        // emission.
        smtSubscription = BackgroundScan.INSTANCE.getSmtPublishSubject().subscribeOn(Schedulers.io()).subscribe(smtScanned->{
            disconnectAll();
            scheduleScanTimeout();
        });
        // Runs on every onCreate; the KEEP policy in schedulePeriodicCheck keeps an existing
        // schedule.
        schedulePeriodicCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TracMoUtils.logInfo(TAG, "TracService onDestroy");
        // With lastCommand null, the comparison in writeCommand treats any later write through
        // this instance as new.
        lastCommand = null;
        // Disposed first so no SMT emission can trigger disconnectAll and a new timeout while the
        // service is being torn down.
        if (smtSubscription != null) {
            smtSubscription.dispose();
        }
        try {
            // Trackers are disconnected without setting the operation flag, so their disconnect
            // events are not marked as operation-initiated.
            if (tracMoManager != null) {
                for (int i = 0; i < tracMoManager.size(); i++) {
                    TracMoRx tracMo = tracMoManager.getAt(i);
                    if (tracMo != null) {
                        tracMo.disconnectG3Rx();
                    }
                }
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
        try {
            // Guarded because unregisterReceiver throws IllegalArgumentException if the receiver
            // is not registered.
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
        try {
            // true also removes the ongoing notification along with foreground state.
            stopForeground(true);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    @Override
    public void onRebind(Intent intent) {
        TracMoUtils.logInfo("TracService", "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TracMoUtils.logDebug(TAG, "onStartCommand");
        // Each start command posts the localized ongoing notification under id 12345, with the app
        // name filled into the service text.
        startForeground(12345, notificationHelper.buildNotification(this, getLocalizedResources().getString(R.string.app_name),
                String.format(getLocalizedResources().getString(R.string.notification_service), getLocalizedResources().getString(R.string.app_name)),
                "TracService").build());
        tracMoManager = TracManager.getInstance();
        // Without a manager the service stops itself; START_STICKY is still returned below.
        if (tracMoManager == null) {
            TracMoUtils.logError(TAG, "qManager = null");
            this.stopSelf();
        } else {
            // Loads trackers from the database only when the manager is empty, so repeated start
            // commands do not reload it.
            if (tracMoManager.size() != 0) {
                TracMoUtils.logInfo(TAG, "don't need init db");
            } else {
                TracMoUtils.logInfo(TAG, "init db");
                tracMoManager.initFromDb(new DbInitListener());
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, possibly with a
        // null intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        TracMoUtils.logInfo(TAG, "onUnbind");
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    private boolean isConnectable(String bdAddress) {
        // The data store answers per MAC address; the Boolean is unboxed on return.
        Boolean bConnectable = TracMoApp.getInstance().dataStore.checkConnectableByMac(bdAddress);
        Log.i(TAG, "is " + bdAddress + " Connectable: " + bConnectable.toString());
        return bConnectable;
    }

    public void notifyNoGpsIfNeeded(){
        // Example: a notice at 08:00 sets the stored time, so another call at 20:00 is 12 hours
        // later and shows nothing, while one the next day at 08:00 or later shows again. The first
        // call ever reads 0 and always shows.
        Long timestamp = System.currentTimeMillis();
        SharedPreferences preferences = getSharedPreferences(SP_UI, Context.MODE_PRIVATE);
        Long lastTime = preferences.getLong(PREFERENCE_KEY_NO_GPS_TIME, 0);
        if (timestamp - lastTime >= ONE_DAY) {
            notificationHelper.showAlertNotification(TracService.this, getLocalizedResources().getString(R.string.app_name), getLocalizedResources().getString(R.string.notification_no_gps), 0, true, null);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREFERENCE_KEY_NO_GPS_TIME, timestamp);
            // commit() writes synchronously, so the new time is stored before the method returns.
            editor.commit();
        }
    }

    /**
     * Starts scanning and opens a fresh 15-minute window for the SMT flag.
     */
    public void restartScan() {
        BackgroundScan.INSTANCE.startBackgroundScan();
        scheduleScanTimeout();
    }

    public void sendPhoneLocation() {
        TracMoUtils.logDebug(TAG, "sendThisPhoneLocation");
        Long timestamp = System.currentTimeMillis();
        if (TracMoUtils.isNetworkAvailable(this)) {
            // The log's message is the phone's device identifier rather than a tracker id; with no
            // network nothing is queued and no fetch starts.
            pendingLogs.add(new G3Log(3, TracMoUtils.getDeviceIdentifier(), System.currentTimeMillis(), 0));
            locationFetcher.start(TracService.instance, locationCallback);
        }
    }

    /**
     * This returns Unit so it can serve as the result of the callback lambdas below.
     */
    private Unit handleEvent(Map<String, Object> dataMap) {
        // Dispatches on the "key_event" entry: disconnected, connected, discovery, battery or
        // callback. Any other event name matches no case and falls through to return null.
        if (dataMap == null) {
            return null;
        }

        String bdAddress = (String) dataMap.get("key_address");
        String event = (String) dataMap.get("key_event");
        // The tracker is looked up before the address is checked, and a missing address or an
        // unknown tracker both end handling.
        TracMo tracMo = tracMoManager.getByBdAddress(bdAddress);
        if (TextUtils.isEmpty(bdAddress) || tracMo == null) {
            return null;
        }

        // The stored alert value is read as decimal digits: ones and tens for disconnect alerts,
        // hundreds and thousands for connect alerts, ten-thousands and hundred-thousands for
        // motion alerts, and everything above a million as motion sensitivity. Example: 1000011
        // has ones 1, tens 1, hundreds 0 and sensitivity 1.
        int settings = TracMoApp.getInstance().dataStore.getAlert(tracMo.getMajor_minor());
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // zen_mode 0 means Do Not Disturb is off; any nonzero value makes the sound and vibration
        // steps below return early.
        int normal_mode = Settings.Global.getInt(getContentResolver(), "zen_mode", 0);
        // 1 when the ringer is silent; it is used to skip sound and vibration while notifications
        // still go out.
        int currentVolume = audioMgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? 1 : 0;
        int vibrate = audioMgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? 1 : 0;

        // A negative stored value is treated as 0, so every digit test below fails and no optional
        // alert fires.
        if (settings < 0) {
            settings = 0;
        }
        // Copy for use inside the timer tasks
        int alertSettings = settings;

        // Read before the status changes below, so it holds the time of the previous connection
        // change.
        long connectChange = tracMo.getConnChangeTime();
        SharedPreferences sharedPreferences = getSharedPreferences(SP_TCLOUD, Context.MODE_PRIVATE);
        String language = sharedPreferences.getString(PREFERENCE_KEY_LANGUAGE, DEFAULT_LANGUAGE);
        // One timestamp serves as both the created and the notification time of any cloud
        // notification built below.
        Long time_stamp = System.currentTimeMillis();

        TracMoUtils.logInfo(TAG, "case: " + event);

        switch (event) {
            case "disconnected":
                TracMoUtils.logWarning(TAG, "callback disconnected, reconnect:" + bdAddress);
                // A disconnect for a tracker already at status 0 is a repeat and is dropped before
                // any broadcast or alert.
                if (tracMo.getStatus() == 0) {
                    TracMoUtils.logError(TAG, "Is disconnected, ignore + " + bdAddress);
                    return null;
                }
                EventBus.getDefault().post(new Packet(bdAddress, 2));

                tracMo.setConnStatus(0);

                // An operation-initiated disconnect raises no alert. The flag is cleared here only
                // while the SMT flag is set; the discovery case clears it in the opposite case.
                if (tracMo.bIsDisconnectedByOp) {
                    TracMoUtils.logError(TAG, "Is disconnected by operation, ignore + " + bdAddress);
                    if (BackgroundScan.INSTANCE.getSmtScanned()){
                        tracMo.bIsDisconnectedByOp=false;
                    }
                    return null;
                }

                // Webhook, "away" broadcast and location log happen at once; only the alerts wait
                // for the 5-second check below.
                TracMoApp.getInstance().cloudService.sendWebhook(tracMo, "disconnect");
                sendBroadcastCommand(tracMo.getBdAddress(), "away");

                if (TracMoUtils.isNetworkAvailable(this)) {
                    // A tracker that was ringing remotely gets reason 12 instead of 4, and the
                    // early return skips the calendar alarm and the 5-second timer, so no
                    // out-of-range alert follows.
                    if(tracMo.bIsRemoteRinging){
                        tracMo.bIsRemoteRinging=false;
                        pendingLogs.add(new G3Log(12, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                        locationFetcher.start(TracService.instance, locationCallback);
                        return null;
                    }
                    pendingLogs.add(new G3Log(4, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                    locationFetcher.start(TracService.instance, locationCallback);
                }
                // Sets the one-minute alarm handled by stateReceiver; the tracker's hashCode is
                // the request code, so each tracker has its own alarm.
                scheduleCalendarEvent(tracMo.getMajor_minor(),tracMo.hashCode());
                // Opens a 5-second grace period; the connected case checks isWaiting and skips its
                // alerts when the tracker returns within it.
                tracMo.waitConn(true);

                // Each disconnect creates its own java.util.Timer and thread; the task runs once
                // after 5,000 ms.
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                TracMoUtils.logVerbose(TAG, "Disconnected 5sec");
                                tracMo.waitConn(false);
                                // Only a tracker still disconnected after 5 s raises an alert; a
                                // reconnect in time leaves status 1 and nothing is shown.
                                if (tracMo.getStatus() == 0) {
                                    // Example: alertSettings 10 (tens 1) gives the cloud
                                    // notification, the sound and the system notice; alertSettings
                                    // 1 (ones 1) gives only the cloud and system notices.
                                    if (alertSettings % 100 / 10 == 1 || alertSettings % 10 == 1) {
                                        NotificationDetailVO notificationDetailVO = new NotificationDetailVO(
                                                UUID.randomUUID().toString(),
                                                time_stamp,
                                                String.format(getLocalizedResources().getString(R.string.device_out_of_range_mobile), TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), Build.MODEL),
                                                getLocalizedResources().getString(R.string.disconnected_notify),
                                                "mobile_alert",
                                                tracMo.getMajor_minor(),
                                                language,
                                                "", "", "", time_stamp, "");
                                        TracMoApp.getInstance().cloudService.addUserNotification(notificationDetailVO, null);
                                        if (alertSettings % 100 / 10 == 1) {
                                            // Under Do Not Disturb this returns before the system
                                            // notification and before the report, so only the
                                            // cloud notification was sent.
                                            if (normal_mode >= 1) {
                                                return;
                                            }

                                            // A silent ringer skips sound and vibration, but the
                                            // report and notification below still happen.
                                            if (currentVolume != 1) {
                                                if (vibrate == 1) {
                                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                    v.vibrate(500);
                                                } else {
                                                    // The repeat setting packs two counts; for
                                                    // disconnects the low two digits are used, e.g. 305
                                                    // gives 5.
                                                    int nMp3 = TracMoApp.getInstance().dataStore.getRepeatAlert(tracMo.getMajor_minor());
                                                    TracService.this.audioPlayer.playSongRepeated(AudioConstants.SOUND_DISCONNECT, nMp3 % 100, true);
                                                }
                                            }
                                            ReportManager.reportOutOfRangeAlert(tracMo.getMajor_minor(), "phone");
                                        }
                                        // Tapping the notification opens the settings screen for
                                        // this tracker.
                                        Intent intent = new Intent(TracService.instance, AdvSettingActivity.class);
                                        intent.putExtra(EXTRA_ID, tracMo.getMajor_minor());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // The text depends on the SMT flag; both variants use the
                                        // tracker's hashCode as id, so a later alert for the same
                                        // tracker replaces the earlier one.
                                        if(BackgroundScan.INSTANCE.getSmtScanned()){
                                            notificationHelper.showIntentNotification(
                                                    TracService.instance,
                                                    TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()),
                                                    getLocalizedResources().getString(R.string.out_range_smt,"Tracmo","Station",TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor())),
                                                    tracMo.hashCode(),
                                                    intent);
                                        }else {
                                            notificationHelper.showAlertNotification(TracService.instance, TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), String.format(getLocalizedResources().getString(R.string.notify_disconnect), getLocalizedResources().getString(R.string.app_name)), tracMo.hashCode(), false, intent);
                                        }
                                    }
                                }
                            }
                        }, 5000);
                break;
            case "connected":
                TracMoUtils.logWarning(TAG, "callback connected: " + bdAddress);
                // Status is set to 1 before the checks below, so writeCommand can reach this
                // tracker from here on.
                tracMo.setConnStatus(1);
                BackgroundScan.INSTANCE.removeInT4RangeEntry(tracMo.getMajor_minor());
                // When the phone lacks LE Coded PHY but the tracker's firmware supports long
                // range, the tracker is told to abort long range.
                if (!TracMoApplication.Companion.isLeCodedPhySupported() && TracMoUtils.isFirmwareSupported(tracMo)) {
                    TracMoUtils.logWarning(TAG, "abort long range: " + bdAddress);
                    tracMo.writeG3CommandValue(AudioConstants.CMD_ABORT_LONG_RANGE);
                }
                EventBus.getDefault().post(new Packet(bdAddress, 1));
                // Operation-initiated connections skip the alerts; unlike the disconnect and
                // discovery cases, the flag is not cleared here.
                if (tracMo.bIsDisconnectedByOp) {
                    TracMoUtils.logError(TAG, "Is disconnected by operation, ignore + " + bdAddress);
                    return null;
                }
                // A normal connection runs the arrive path; a connection during a remote ring
                // makes the tracker ring instead.
                if (!tracMo.bIsRemoteRinging) {
                    TracMoApp.getInstance().cloudService.sendWebhook(tracMo, "connect");
                    TracMoApp.getInstance().dataStore.updateLongRangeState(tracMo.getMajor_minor(), 0);
                    sendBroadcastCommand(tracMo.getBdAddress(), "arrive");
                    if (TracMoUtils.isNetworkAvailable(this)) {
                        pendingLogs.add(new G3Log(3, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                        locationFetcher.start(this, locationCallback);
                    }

                    // isWaiting is still true when the tracker returns within the 5-second window
                    // opened at disconnect, so a short drop produces no connect alerts.
                    if (!tracMo.isWaiting()) {
                        // Cloud event 1 fires only when more than 60,000 ms passed since the
                        // previous connection change.
                        if (System.currentTimeMillis() - connectChange > 1000 * 60) {
                            sendCloudEvents(tracMo.getMajor_minor(), 1);
                        }
                        // Thousands digit: e.g. settings 1000 sends the cloud notification, plays
                        // the connect sound and shows the system notice.
                        if (settings % 10000 / 1000 == 1) {
                            NotificationDetailVO notificationDetailVO = new NotificationDetailVO(
                                    UUID.randomUUID().toString(),
                                    time_stamp,
                                    String.format(getLocalizedResources().getString(R.string.device_connect_mobile), TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), Build.MODEL),
                                    getLocalizedResources().getString(R.string.connected_notify),
                                    "mobile_alert",
                                    tracMo.getMajor_minor(),
                                    language,
                                    "", "", "", time_stamp, "");
                            TracMoApp.getInstance().cloudService.addUserNotification(notificationDetailVO, null);

                            // Under Do Not Disturb this returns after the cloud notification,
                            // skipping sound, the system notice and the report.
                            if (normal_mode >= 1) {
                                return null;
                            }
                            if (currentVolume != 1) {
                                if (vibrate >= 1) {
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);
                                } else {
                                    int nMp3 = TracMoApp.getInstance().dataStore.getRepeatAlert(tracMo.getMajor_minor());
                                    // For connects the repeat count is the value divided by 100,
                                    // e.g. 305 gives 3.
                                    TracService.this.audioPlayer.playSongRepeated(AudioConstants.SOUND_CONNECT, nMp3 / 100, true);
                                }
                            }
                            Intent intent = new Intent(TracService.instance, AdvSettingActivity.class);
                            intent.putExtra(EXTRA_ID, tracMo.getMajor_minor());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notificationHelper.showAlertNotification(TracService.instance, TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), String.format(getLocalizedResources().getString(R.string.notify_connect), getLocalizedResources().getString(R.string.app_name)), tracMo.hashCode(), false, intent);
                            ReportManager.reportInRangeAlert(tracMo.getMajor_minor(), "phone");
                        }
                    }
                } else {
                    //Notify User
                    byte[] request = AudioConstants.concat(AudioConstants.MODE_RINGING, AudioConstants.ringingPayload());
                    // Sends the ringing command followed by its payload and shows a notice under
                    // id 0.
                    getInstance().writeCommand(tracMo, request);
                    notificationHelper.showAlertNotification(this, getLocalizedResources().getString(R.string.app_name),String.format(getLocalizedResources().getString(R.string.is_ringing),TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor())),0,true,null);
                }
                break;
            case "discovery":
                // Operation-initiated discoveries are dropped; here the flag is cleared only while
                // the SMT flag is not set.
                if (tracMo.bIsDisconnectedByOp) {
                    TracMoUtils.logError(TAG, "Is disconnected by operation, ignore + " + bdAddress);
                    if (!BackgroundScan.INSTANCE.getSmtScanned()) {
                        tracMo.bIsDisconnectedByOp = false;
                    }
                    return null;
                }
                // needCheckSr1 is set by addTracMo for trackers added while in service. A
                // single-byte sr1 request built by TracGattCallback is sent to them on discovery.
                if (tracMo.needCheckSr1()) {
                    writeCommand(tracMo, new TracGattCallback(null).buildSr1(new byte[]{1}, null));
                }
                // Hundreds digit: the tracker itself gives the connect alert, with the repeat
                // count taken as value divided by 100. It is skipped during the 5-second grace
                // period.
                if (settings % 1000 / 100 == 1 && !tracMo.isWaiting()) {
                    writeCommand(tracMo, AudioConstants.buildConnectAlertCommand(TracMoApp.getInstance().dataStore.getRepeatAlert(tracMo.getMajor_minor()) / 100));
                    Intent intent = new Intent(TracService.instance, AdvSettingActivity.class);
                    intent.putExtra(EXTRA_ID, tracMo.getMajor_minor());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationHelper.showAlertNotification(TracService.instance, TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), String.format(getLocalizedResources().getString(R.string.notify_connect), getLocalizedResources().getString(R.string.app_name)), tracMo.hashCode(), false, intent);
                    ReportManager.reportInRangeAlert(tracMo.getMajor_minor(), "tracmo");
                }
                // Runs when the tracker disconnect digit or either motion digit is set; the
                // 2-second delay lets the writes above go first.
                if (settings % 10 == 1 || settings % 100000 / 10000 == 1 || settings % 1000000 / 100000 == 1) {
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Sensitivity is the part above one million, cast to a byte:
                                    // 3000001 gives sensitivity 3 plus the disconnect command.
                                    // Commands whose digit is off are passed as null; a value of
                                    // 100000 alone passes three nulls.
                                    byte[] motionCommand = alertSettings / 1000000 > 0
                                            ? AudioConstants.buildMotionSensitivityCommand(new byte[]{(byte) (alertSettings / 1000000)}) : null;
                                    byte[] motionAlertCommand = alertSettings % 100000 / 10000 == 1
                                            ? AudioConstants.buildMotionAlertCommand() : null;
                                    byte[] disconnectAlertCommand = alertSettings % 10 == 1
                                            ? AudioConstants.buildDisconnectAlertCommand(TracMoApp.getInstance().dataStore.getRepeatAlert(tracMo.getMajor_minor()) % 100) : null;
                                    TracService.this.writeCommand(tracMo, AudioConstants.concat(motionCommand, motionAlertCommand, disconnectAlertCommand));
                                }
                            }, 2000);
                }
                // CMD_SETUP is sent on each discovery until the data store marks the tracker
                // patched; the configuration response in the callback case sets that mark.
                if (!TracMoApp.getInstance().dataStore.getG3AssignParamPatched(tracMo.getMajor_minor())) {
                    writeCommand(tracMo, AudioConstants.CMD_SETUP);
                }
                break;
            case "battery":
                TracMoUtils.logWarning(TAG, "ACTION_TRACMO_BATTERY");
                // key_data holds a boxed Integer here and is unboxed by the cast.
                int batteryLevel = (int) dataMap.get("key_data");
                BatteryApiRepository apiBattery = new BatteryApiRepository(TracService.getInstance());
                BatteryVO batteryVO = new BatteryVO(tracMo.getMajor_minor(), batteryLevel);
                DeviceBatteryVO deviceBatteryVO = new DeviceBatteryVO(batteryVO);
                // Uploads the level through BatteryApiRepository using the service as context.
                apiBattery.uploadBatteryInfo(deviceBatteryVO);

                EventBus.getDefault().post(new LabeledValue(tracMo.getBdAddress(), 1, Integer.toString(batteryLevel)));

                TracMoApp.getInstance().dataStore.updateBattery(tracMo.getMajor_minor(), batteryLevel, 0L);
                // Levels 0 to 24 raise a low-battery notice; 25 and above do not.
                if (batteryLevel < 25) {
                    notificationHelper.showAlertNotification(TracService.instance, TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), String.format(getLocalizedResources().getString(R.string.notify_low_battery), getLocalizedResources().getString(R.string.app_name)), tracMo.hashCode(), true, null);
                }
                // Asks for motion status now and for battery status 3 s later, unless
                // UpgradeService is running on this very tracker; another tracker's upgrade does
                // not block it.
                getInstance().writeCommand(tracMo, AudioConstants.CMD_MOTION_STATUS);
                TracMoUtils.logDebug(TAG, TracMoUtils.isServiceRunning(UpgradeService.class, TracService.instance) + "_isMyServiceRunning");
                if (!(TracMoUtils.isServiceRunning(UpgradeService.class, TracService.instance))) {
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    TracService.this.writeCommand(tracMo, AudioConstants.CMD_BATTERY_STATUS);
                                }
                            }, 3000);
                } else {
                    if (!tracMo.getBdAddress().equals(UpgradeService.currentAddress)) {
                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        TracService.this.writeCommand(tracMo, AudioConstants.CMD_BATTERY_STATUS);
                                    }
                                }, 3000);
                    }
                }
                break;
            case "callback":
                // A raw notification from the tracker; most branches below fall through to the
                // packet post at the end.
                byte[] value = (byte[]) dataMap.get("key_data");
                // Needs at least 4 bytes because the configuration byte sits at index 3 after the
                // 3-byte prefix.
                if (value.length >= 4 && Arrays.equals(Arrays.copyOf(value, 3), AudioConstants.RESP_CONFIGURATION_PREFIX)) {
                    TracMoUtils.logWarning(TAG, "configuration: " + bdAddress);
                    MainInfo mainInfo = G3UtilsKt.findMainInfo(tracMo.getMajor_minor());
                    int configuration = 0;
                    // Only device modes 3 and 13 read the configuration byte; for any other mode
                    // it stays 0 and nothing is written.
                    if (mainInfo != null && (mainInfo.getDeviceMode() == 3 || mainInfo.getDeviceMode() == 13)) {
                        configuration = value[3];
                        if (configuration == 13) {
                            // Firmware below the compared version gets CMD_PATCH_ASSIGN; newer
                            // firmware gets an advertising packet instead.
                            if (TracMoUtils.compareVersions(mainInfo.getFirmware().getVersion(), "3.06.36") < 0) {
                                writeCommand(tracMo, AudioConstants.CMD_PATCH_ASSIGN);
                            } else {
                                writeCommand(tracMo, G3UtilsKt.buildAdvPacket(tracMo.getMajor_minor(),"07", "01000000"));
                            }
                            Bundle bundleFWReport = new Bundle();
                            bundleFWReport.putString("device_id", tracMo.getMajor_minor());
                            bundleFWReport.putString("fw_version", mainInfo.getFirmware().getVersion());
                            TracMoApp.analytics.logEvent("patch_assign_parm", bundleFWReport);
                        }
                    }
                    // Marks the tracker patched whether or not a patch was written, which stops
                    // CMD_SETUP on later discoveries.
                    TracMoApp.getInstance().dataStore.setG3AssignParamPatched(tracMo.getMajor_minor());
                } else if (Arrays.equals(value, AudioConstants.RESP_NOTIFICATION)) {
                    TracMoUtils.logWarning(TAG, "notification: " + bdAddress);
                    if (TracMoUtils.isNetworkAvailable(this)) {
                        pendingLogs.add(new G3Log(5, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                        locationFetcher.start(this, locationCallback);
                    }
                    // Reads the battery at most once a day per tracker through this path;
                    // readBattery also needs the tracker connected.
                    long lastBatteryTime = TracMoApp.getInstance().dataStore.getLastTime(tracMo.getMajor_minor(), "battery_ask");
                    if (System.currentTimeMillis() - lastBatteryTime > ONE_DAY) {
                        readBattery(tracMo);
                    }
                } else if (Arrays.equals(value, AudioConstants.RESP_MOTION_DETECTED)) {
                    TracMoUtils.logWarning(TAG, "motion detect: " + bdAddress);
                    // Hundred-thousands digit for the phone-side motion alert; the ten-thousands
                    // digit marks the tracker-side alert.
                    int motionFlag = settings % 1000000 / 100000;
                    if (motionFlag == 1 || (settings % 100000 / 10000 == 1)) {
                        NotificationDetailVO notificationDetailVO = new NotificationDetailVO(
                                UUID.randomUUID().toString(),
                                time_stamp,
                                String.format(getLocalizedResources().getString(R.string.movement_detected_device), TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor())),
                                getLocalizedResources().getString(R.string.movement_detected),
                                "mobile_alert_ams", tracMo.getMajor_minor(), language,
                                "", "", "", time_stamp, "");
                        TracMoApp.getInstance().cloudService.addUserNotification(notificationDetailVO, null);
                        if (motionFlag == 1) {
                            // Under Do Not Disturb this returns from the whole handler, so the
                            // dialog, location log, webhook and packet post below are skipped too.
                            if (normal_mode >= 1) {
                                return null;
                            }

                            if (currentVolume != 1) {
                                if (vibrate == 1) {
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    // No delay, 200 ms on, 1,000 ms off; repeat index 0 loops the
                                    // pattern until the vibrator is cancelled.
                                    long[] pattern = {0, 200, 1000};
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        v.vibrate(VibrationEffect.createWaveform(pattern, 0));

                                    } else {
                                        v.vibrate(pattern, 0);
                                    }
                                    // The assignment inside the condition stores the result in the
                                    // static flag, and the vibrator is kept only when it exists.
                                    if (hasVibrator = v.hasVibrator()) {
                                        setVibrator(v);
                                    }
                                } else {
                                    // Plays the motion sound once; triggerFindPhone shows its
                                    // notification only for the find-phone sound.
                                    triggerFindPhone(AudioConstants.SOUND_MOTION, tracMo.getMajor_minor());
                                }
                            }

                            ReportManager.reportMovingAlert(tracMo.getMajor_minor(), "phone");
                        }
                        if (settings % 100000 / 10000 == 1) {
                            ReportManager.reportMovingAlert(tracMo.getMajor_minor(), "tracmo");
                        }

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_ID, tracMo.getMajor_minor());
                        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; the
                        // dialog is kept out of recents.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.setClass(TracService.instance, DialogMotionActivity.class);
                        startActivity(intent);
                    }
                    if (TracMoUtils.isNetworkAvailable(this)) {
                        // This log carries the full alert settings as its value.
                        pendingLogs.add(new G3Log(2, tracMo.getMajor_minor(), System.currentTimeMillis(), settings));
                        locationFetcher.start(this, locationCallback);
                    }

                    TracMoApp.getInstance().dataStore.updateAskUpgradeTime(tracMo.getMajor_minor(), "motion_occur", System.currentTimeMillis());

                    TracMoApp.getInstance().cloudService.sendWebhook(tracMo, "motion");
                } else if (Arrays.equals(value, AudioConstants.RESP_REMOVE_IN_SERVICE)) {
                    tracMoManager.removeInService(tracMo.getMajor_minor());
                } else if (Arrays.equals(value, AudioConstants.RESP_LOCATION_LOG)) {
                    // Queued without starting a fetch, so it goes out only with the next fix
                    // another path requests, and only if that fix comes within a minute.
                    pendingLogs.add(new G3Log(3, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                } else if (Arrays.equals(value, AudioConstants.RESP_UNEXPECTED_CONNECTION)) {
                    // Acknowledges the tracker, then reports the raw bytes as hex.
                    getInstance().writeCommand(tracMo, AudioConstants.CMD_ACKNOWLEDGE);

                    ReportManager.reportUnexpectedConnection(tracMo.getMajor_minor(), TracMoUtils.bytesToHex(value));
                } else if (Arrays.equals(value, AudioConstants.RESP_LONG_RANGE_LEVEL_1) || Arrays.equals(value, AudioConstants.RESP_LONG_RANGE_LEVEL_1_ALT)) {
                    // Long-range levels are recorded and posted only on phones with LE Coded PHY;
                    // level 1 is also logged to analytics with the phone model, whitespace
                    // removed.
                    if (TracMoApplication.Companion.isLeCodedPhySupported()) {
                        TracMoApp.getInstance().dataStore.updateLongRangeState(tracMo.getMajor_minor(), 1);
                        Packet packet=new Packet(bdAddress,15);
                        packet.data=new byte[]{1};
                        EventBus.getDefault().post(packet);
                        Bundle longRanceBundle = new Bundle();
                        longRanceBundle.putString("phone_model", Build.MODEL.replaceAll("\\s+", ""));
                        TracMoApp.analytics.logEvent("long_range_enabled", longRanceBundle);
                    }
                } else if (Arrays.equals(value, AudioConstants.RESP_LONG_RANGE_LEVEL_2)) {
                    if (TracMoApplication.Companion.isLeCodedPhySupported()) {
                        TracMoApp.getInstance().dataStore.updateLongRangeState(tracMo.getMajor_minor(), 2);
                        Packet packet=new Packet(bdAddress,15);
                        packet.data=new byte[]{2};
                        EventBus.getDefault().post(packet);
                    }
                } else if (Arrays.equals(value, AudioConstants.RESP_UNEXPECTED_CONNECTION_2)) {
                    ReportManager.reportUnexpectedConnection(tracMo.getMajor_minor(), TracMoUtils.bytesToHex(value));
                } else if (value.length > 2 && Arrays.equals(Arrays.copyOf(value, 2), AudioConstants.OAD_HEADER)) {
                    // OAD replies become the events UpgradeService waits for (9 resync, 8 result,
                    // 7 interval OK, 10 bad interval or abort), as TracGattCallback reads them.
                    Packet oad = null;
                    // Branches are chosen by length and the third byte; a matching header with an
                    // unknown third byte posts nothing but is still reported.
                    if (value.length == 5 && value[2] == AudioConstants.OAD_DATA[0]) {
                        oad = new Packet(bdAddress, 9);
                        oad.data = Arrays.copyOfRange(value, 3, 5);
                    } else if (value.length == 4 && value[2] == AudioConstants.OAD_RESULT[0]) {
                        oad = new Packet(bdAddress, 8);
                        // Any nonzero result byte becomes 1, so the waiting side sees only 0 or 1.
                        oad.data = new byte[]{(byte) (value[3] == 0 ? 0 : 1)};
                    } else if (value.length == 8 && value[2] == AudioConstants.OAD_INTERVAL[0]) {
                        // Bytes 3 and 4 give the interval; e.g. 0x1E, 0x00 is 30, within 20 to 40,
                        // giving 7, while 50 gives 10.
                        int interval = TracMoUtils.bytesToShortLE(Arrays.copyOfRange(value, 3, 5));
                        oad = new Packet(bdAddress, interval <= 40 && interval >= 20 ? 7 : 10);
                    } else if (value[2] == AudioConstants.OAD_ABORT[0]) {
                        oad = new Packet(bdAddress, 10);
                    }
                    if (oad != null) EventBus.getDefault().post(oad);
                    ReportManager.reportOadCallback(tracMo.getMajor_minor(), TracMoUtils.bytesToHex(value));
                    // Returns early so OAD replies are not posted again as a generic packet 5.
                    return null;
                } else if (value.length >= 2) {
                    // Arrays.copyOf pads with zeros when the value has only 2 bytes; the length
                    // check of 4 keeps short values out of this branch.
                    if (Arrays.equals(Arrays.copyOf(value, 3), AudioConstants.RESP_RING_PREFIX) && value.length == 4) {
                        if (value[3] == AudioConstants.RING_TRIGGER_VALUES[0]) {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_ID, tracMo.getMajor_minor());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.setClass(TracService.instance, DialogTrackerRingActivity.class);
                            startActivity(intent);
                        }
                    } else if (Arrays.equals(Arrays.copyOf(value, 2), AudioConstants.CMD_FIRMWARE)) {
                        try {
                            // Decodes the whole value as UTF-8, including the two leading bytes,
                            // and trims surrounding whitespace.
                            String firmwareVersion = new String(value, "UTF-8").trim();
                            TracMoUtils.logWarning(TAG, "firmware: " + firmwareVersion);
                            TracMoApp.getInstance().dataStore.updateFirmware(tracMo.getMajor_minor(), firmwareVersion, System.currentTimeMillis());
                        } catch (Exception e) {
                            TracMoUtils.logError(TAG, e.toString());
                        }
                    } else if (Arrays.equals(Arrays.copyOf(value, 2), AudioConstants.CMD_MOTION_STATUS)) {
                        long preMotion = TracMoApp.getInstance().dataStore.getLastTime(tracMo.getMajor_minor(), "motion_occur");
                        ReportManager.reportMotion(tracMo.getMajor_minor(), preMotion, TracMoUtils.bytesToHex(value));

                        // Takes bit 1 of byte 2: 0x02 gives 1 and nothing is sent; 0x01 gives 0
                        // and the motion configuration is written.
                        byte resp = (byte) (value[2] >> 1 & 1);
                        if (resp == 0) {
                            getInstance().writeCommand(tracMo, AudioConstants.CMD_MOTION_CONFIG);
                        }
                    } else if (Arrays.equals(Arrays.copyOf(value, 2), AudioConstants.CMD_MOTION_CONFIG) && value.length == 12) {
                        if (value[3] != (byte) 0xFE) {
                            // Any byte other than 0xFE at index 3 raises a notice; the incremented
                            // sessionCount gives each notice its own id.
                            notificationHelper.showAlertNotification(TracService.instance, TracMoApp.getInstance().dataStore.getTrackerName(tracMo.getMajor_minor()), String.format(getLocalizedResources().getString(R.string.motion_error_c), getLocalizedResources().getString(R.string.app_name)), TracMoApp.sessionCount++, true, null);
                        }
                    } else if (Arrays.equals(Arrays.copyOf(value, 2), AudioConstants.CMD_BATTERY_STATUS)) {
                        int oldVal = TracMoApp.getInstance().dataStore.getBattery(tracMo.getMajor_minor());
                        ReportManager.reportBattery(tracMo.getMajor_minor(), oldVal, TracMoUtils.bytesToHex(value));
                        // A zero at index 3 is acknowledged; other values are only reported.
                        if (value[3]==(byte)0) {
                            writeCommand(tracMo, AudioConstants.CMD_ACKNOWLEDGE);
                        }
                    } else if(Arrays.equals(Arrays.copyOf(value, 3), AudioConstants.RESP_REMOTE_RING_PREFIX)){
                        // A bare 3-byte remote-ring reply while remote ringing disconnects the
                        // tracker and skips the packet post.
                        if(value.length==3&& tracMo.bIsRemoteRinging){
                            tracMo.disconnectG3Rx();
                            return null;
                        }
                    }
                }
                // Unless an earlier return was taken, every callback reaches here and its raw
                // bytes are posted as packet 5.
                TracMoUtils.logDebug(TAG, "BtEvent " + TracMoUtils.bytesToHex(value));
                Packet notifyPacket = new Packet(bdAddress, 5);
                notifyPacket.data = value;
                EventBus.getDefault().post(notifyPacket);
                break;
        }

        return null;
    }

    /**
     * Handles a button press. The click log is queued before the value check, so each press is
     * logged; 1 gives click sound, broadcast, cloud event 2 and acknowledgement, and any other
     * value rings the phone. Errors are logged and swallowed.
     */
    private Unit handleClick(TracMo tracMo, Integer value) {

        try {
            G3Log msg = new G3Log(6, tracMo.getMajor_minor(), System.currentTimeMillis(), value);
            if (TracMoUtils.isNetworkAvailable(this)) {
                pendingLogs.add(msg);
                locationFetcher.start(this, locationCallback);
            }
            TracMoApp.getInstance().cloudService.sendWebhook(tracMo, "click");
            if (value == 1) {
                audioPlayer.playSongRepeated(AudioConstants.SOUND_CLICK, 0, true);
                sendBroadcastCommand(tracMo.getBdAddress(), "click");
                sendCloudEvents(tracMo.getMajor_minor(), 2);
                tracMo.writeG3CommandValue(AudioConstants.CMD_CLICK_ACK);
            } else {
                triggerFindPhone(AudioConstants.SOUND_FIND_PHONE, tracMo.getMajor_minor());
                ReportManager.reportFindPhone(tracMo.getMajor_minor());
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
        return null;
    }

    /**
     * Sends an implicit "tracMoCommand" broadcast with the tracker address and an action of
     * "away", "arrive" or "click".
     */
    private void sendBroadcastCommand(String address, String action) {
        Intent intent = new Intent("tracMoCommand");
        intent.putExtra("tracMoAddress", address);
        intent.putExtra("tracMoAction", action);
        TracService.this.sendBroadcast(intent);
    }

    /**
     * A connected tracker gets a reason-12 log carrying pushTo; if no tracker matches but the id
     * is this phone's identifier, a reason-12 log without pushTo is queued. A known tracker that
     * is not connected gets nothing.
     */
    public void updateRemoteRingLocation(String majorMinor, String pushTo) {
        TracMoUtils.logWarning(TAG, "remote Ring location update: " + majorMinor);
        TracMoUtils.logWarning(TAG, "pushTo: " + pushTo);
        if (tracMoManager == null) {
            return;
        }

        TracMo tracMo = tracMoManager.getByMajorMinor(majorMinor);

        if (tracMo != null) {
            if (tracMo.checkStatus(instance) == 1) {
                G3Log msg;
                msg = new G3Log(12, majorMinor, System.currentTimeMillis(), 0);
                msg.pushTo = pushTo;
                if (TracMoUtils.isNetworkAvailable(this)) {
                    pendingLogs.add(msg);
                    locationFetcher.start(TracService.instance, locationCallback);
                }
            }
        } else if (TracMoUtils.getDeviceIdentifier().equals(majorMinor)) {
            if (TracMoUtils.isNetworkAvailable(this)) {
                pendingLogs.add(new G3Log(12, majorMinor, System.currentTimeMillis(), 0));
                locationFetcher.start(TracService.instance, locationCallback);
            }
        }
    }

    /**
     * The parameter receives a major_minor value despite its name, and stateReceiver looks the
     * tracker up by major_minor.
     */
    private void scheduleCalendarEvent(String bdAddress, int hashCode) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(ACTION_CALENDAR_EVENT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ID, bdAddress);
        // Using the tracker's hashCode as request code gives each tracker its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same tracker disconnects again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(TracService.instance, hashCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 60,000 ms after now, in wall-clock time to match RTC_WAKEUP.
        long when = System.currentTimeMillis() + 1000 * 60;
        // set() arms a one-shot alarm that wakes the device; since API 19 the system may deliver
        // it later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
    }

    /**
     * Returns the vibrator stored by the motion-alert branch, or null if none was stored.
     */
    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Marks every tracker except the given one as disconnected by operation before disconnecting
     * it, so their disconnect events raise no alerts.
     */
    public void disconnectOthers(String majorMinor) {
        try {
            if (tracMoManager != null) {
                for (int i = 0; i < tracMoManager.size(); i++) {
                    TracMo tracMo = tracMoManager.getAt(i);
                    if (tracMo != null) {
                        if (!tracMo.getMajor_minor().equals(majorMinor)) {
                            tracMo.bIsDisconnectedByOp = true;
                            tracMo.disconnectG3Rx();
                        }
                    }
                }
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    public void addTracMo(String bdAddress, String major_minor, boolean bIsInService, int rssi) {
        TracMoUtils.logInfo(TAG, "addTracMo: " + bdAddress + "/" + major_minor + "/" + rssi);
        // A new TracMo is built on every call; add() decides whether it joins the manager.
        TracMo tracMo = new TracMo(bdAddress, major_minor);
        if (bIsInService) {
            // Trackers added while in service get the sr1 check sent on their discovery.
            tracMo.setCheckSr1();
        }
        // With a null manager the add is skipped; connectTracMo then returns false on the same
        // null check.
        if ((tracMoManager != null) && (!tracMoManager.add(tracMo, bIsInService, rssi))) {
            TracMoUtils.logError(TAG, "fail to add trac");
            return;
        }

        connectTracMo(tracMo.getBdAddress());
    }

    /**
     * Writes only when unassignType is non-null, the tracker is known and connected: true sends
     * the encrypted packet, false sends CMD_UNASSIGN.
     */
    public void unassignTracMo(String majorMinor, Boolean unassignType) {
        TracMoUtils.logInfo(TAG, "unassignTracMo: " + majorMinor);
        TracMo tracMo = tracMoManager.getByMajorMinor(majorMinor);
        if (unassignType != null) {
            if (tracMo != null) {
                if (tracMo.getStatus() == 1) {
                    TracMoUtils.logWarning(TAG, tracMo.getStatus() + "_tracMo.getStatus()");
                    if (unassignType.booleanValue()) {
                        writeCommand(tracMo, G3UtilsKt.buildEncryptedPacket(tracMo.getMajor_minor()));
                    } else {
                        writeCommand(tracMo, AudioConstants.CMD_UNASSIGN);
                    }
                }
            }
        }
    }

    /**
     * Starts as a 22-byte array no caller holds, so the first write never matches it.
     */
    private byte[] lastCommand = new byte[22];

    /**
     * Writes only to connected trackers (status 1); write errors are logged and swallowed.
     */
    public void writeCommand(TracMo tracMo, byte[] value) {
        if (tracMo != null) {
            try {
                if ((tracMo.getStatus() == 1)) {
                    // Compares array references, not contents, and two repeatable commands always
                    // go through. Example: the same array X sent three times writes on the first,
                    // skips the second while resetting lastCommand, and writes again on the third.
                    if (lastCommand == AudioConstants.CMD_REPEATABLE_1 || lastCommand == AudioConstants.CMD_REPEATABLE_2
                            || lastCommand != value) {
                        lastCommand = value;
                        tracMo.writeG3CommandValue(value);
                    } else {
                        lastCommand = new byte[22];
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.i(TAG, "tracMo null");
        }
    }

    /**
     * Reads the battery level only while the tracker is connected.
     */
    public void readBattery(TracMo tracMo) {
        if (tracMo == null) {
            TracMoUtils.logVerbose(TAG, "tracMo null");
            return;
        }

        if ((tracMo.getStatus() == 1)) {
            try {
                tracMo.readBatteryLevel(
                        (event, data) -> {
                            Map<String, Object> dataMap = new HashMap<>();
                            dataMap.put("key_address", tracMo.getBdAddress());
                            dataMap.put("key_event", event);
                            dataMap.put("key_data", data);
                            return handleEvent(dataMap);
                        });
            } catch (Exception e) {
                TracMoUtils.logError(TAG, e.toString());
            }
        }
    }


    /**
     * Returns true once the tracker is found, even if the hint check below skips preparing the
     * connection; false means not connectable, no manager or unknown address.
     */
    public boolean connectTracMo(String bdAddress) {
        Log.i(TAG, "Try to connect: " + bdAddress);
        if (!isConnectable(bdAddress)) {
            return false;
        }

        if (tracMoManager == null) {
            return false;
        }

        TracMo tracMo = tracMoManager.getByBdAddress(bdAddress);
        if (tracMo == null) {
            return false;
        } else {
            // While the UI hint is on, no connection is prepared and no callbacks are registered
            // for this tracker.
            if (!TracMoApp.getInstance().uiHelper.isHintOn()) {
                tracMo.prepareForTracMoConn(
                        tracMo.getBdAddress(),
                        value -> handleClick(tracMo, value),
                        (event, data) -> {
                            Map<String, Object> dataMap = new HashMap();
                            dataMap.put("key_address", tracMo.getBdAddress());
                            dataMap.put("key_event", event);
                            dataMap.put("key_data", data);
                            return handleEvent(dataMap);
                        });
            }
        }

        return true;
    }

    public void forceLocationUpdate(String majorMinor, String pushTo) {
        TracMoUtils.logWarning(TAG, "force location update: " + majorMinor);
        TracMoUtils.logWarning(TAG, "pushTo: " + pushTo);

        // A tracker seen less than 10,000 ms ago needs no forced update.
        if (TracMoApp.getInstance().dataStore.getLastSeenTimeGap(majorMinor) < 1000 * 10) {
            TracMoUtils.logWarning(TAG, "Force Update location is not triggered");
            return;
        }

        if (tracMoManager == null) {
            return;
        }

        TracMo tracMo = tracMoManager.getByMajorMinor(majorMinor);

        if (tracMo != null) {
            if (tracMo.checkStatus(instance) == 1) {
                G3Log msg;
                // Reason code 10 is dropped in locationCallback when the fix accuracy is worse
                // than 1,000 m.
                msg = new G3Log(10, majorMinor, System.currentTimeMillis(), 0);
                msg.pushTo = pushTo;
                if (TracMoUtils.isNetworkAvailable(this)) {
                    pendingLogs.add(msg);
                    locationFetcher.start(TracService.instance, locationCallback);
                }
            }
        } else if (TracMoUtils.getDeviceIdentifier().equals(majorMinor)) {
            if (TracMoUtils.isNetworkAvailable(this)) {
                pendingLogs.add(new G3Log(10, majorMinor, System.currentTimeMillis(), 0));
                locationFetcher.start(TracService.instance, locationCallback);
            }
        }
    }

    /**
     * Event numbers used here: 0 from the calendar alarm, 1 on connect after more than a minute, 2
     * on click.
     */
    private void sendCloudEvents(String majorMinor, int event) {
        HashMap<String, String> events = TracMoApp.getInstance().dataStore.queryXimActions(majorMinor, event);
        if (events != null) {
            for (Map.Entry<String, String> entry : events.entrySet()) {
                try {
                    // Each map key gets its own CloudClient2, and every JSON object in its value
                    // is performed in order; an error stops only that key's remaining actions.
                    CloudClient2 client2 = new CloudClient2(this, null, entry.getKey());
                    JSONArray jsonArray = new JSONArray(entry.getValue());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        client2.performAction(jsonArray.getJSONObject(i), null);
                    }
                } catch (Exception e) {
                    TracMoUtils.logError(TAG, e.toString());
                }
            }
            // Reported once, after all keys were tried, only when the query returned a map.
            ReportManager.reportArrivalSensors(majorMinor, event, events);
        }
    }

    public void triggerFindPhone(int nBuzzer, String majorMinor) {
        Log.i("FindPhone", "Triggered By TracService");
        // The StopAudioReceiver intent is built for the find-phone notice's action.
        Intent intent = new Intent(this, StopAudioReceiver.class);

        // Request code 1001 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for that
        // receiver.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only the find-phone sound shows a notification; the motion sound just plays.
        if (nBuzzer == AudioConstants.SOUND_FIND_PHONE) {
            notificationHelper.sendNotification(TracService.instance, getLocalizedResources().getString(R.string.find_phone), getLocalizedResources().getString(R.string.confirm_stop), contentIntent);
        }
        // Plays once; the repeat loops belong to the connect and disconnect sounds.
        audioPlayer.playSongOnce(nBuzzer, true);
    }

    private void setVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    /**
     * Callback for initFromDb; completion is only logged and starts no connections.
     */
    private class DbInitListener implements TracManager.InitCallback {
        public DbInitListener() {
        }

        @Override
        public void onInit() {
            TracMoUtils.logWarning(TAG, "init db complete, connect to all");
        }
    }

    public void disconnectAll() {
        // Marks each disconnect as operation-initiated, so the disconnect events raise no alerts.
        disconnectAllByOp(true);
    }

    public void disconnectAllByOp(boolean isOpDisconn) {
        try {
            if (tracMoManager != null) {
                for (int i = 0; i < tracMoManager.size(); i++) {
                    TracMo tracMo = tracMoManager.getAt(i);
                    if (tracMo != null) {
                        tracMo.bIsDisconnectedByOp = isOpDisconn;
                        // Refreshes status before disconnecting; the check below reads status
                        // after disconnectG3Rx returns.
                        tracMo.checkStatus(this);
                        tracMo.disconnectG3Rx();
                        if (tracMo.getStatus() == 1) {
                            // Walks backwards so removing an entry does not shift entries not yet
                            // checked.
                            for (int j = pendingLogs.size() - 1; j >= 0; j--) {
                                if (tracMo.getMajor_minor().equals(pendingLogs.get(j).message)) {
                                    pendingLogs.remove(j);
                                }
                            }
                            if (TracMoUtils.isNetworkAvailable(this)) {
                                // Replaces this tracker's queued logs with one reason-94 log and
                                // starts a fetch when the network is available.
                                pendingLogs.add(new G3Log(94, tracMo.getMajor_minor(), System.currentTimeMillis(), 0));
                                locationFetcher.start(TracService.instance, locationCallback);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }
}

/*
 * Builds the process-wide services when the app starts. onCreate stores the instance, picks the
 * brand key from the package name, creates the cloud client and the database, and may ping the
 * server. It then sets up hint state, the Facebook and Firebase SDKs, fonts, server trust and, on
 * Android 8 and later, two notification channels. Other classes reach these services through
 * getInstance() and the public fields, so those are available only after onCreate has run.
 * attachBaseContext wraps the base context in the localized context, so app-level resources follow
 * the selected locale.
 */
package com.norterix.tracmo;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norterix.tracmo.activity.LocaleBaseActivity;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.cloud.CloudClient;
import com.norterix.tracmo.cloud.VolleyManager;
import com.norterix.tracmo.database.TrackerDatabase;
import com.norterix.tracmo.ui.FontLoader;
import com.norterix.tracmo.ui.HintState;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TracMoApp extends Application{

    private static final String TAG = TracMoApp.class.getSimpleName();
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    static TracMoApp instance;
    public CloudClient cloudService;
    public static FirebaseAnalytics analytics;
    public TrackerDatabase dataStore;
    public HintState uiHelper;
    public static String flavorSuffix = "cubitag";
    public static ReadWriteLock stateLock = new ReentrantReadWriteLock();
    public static int sessionCount = 0;
    public static com.norterix.tracmo.MainGridAdapter gridAdapter;

    /**
     * Creates the high-importance channel "channel1", named from the notifications string
     * resource. It needs API 26, which onCreate checks before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createMainChannel(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.notifications);
        NotificationChannel channel = new NotificationChannel("channel1", name, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
    }

    /**
     * Creates the minimum-importance channel "channel_service" with the literal name "Service",
     * also guarded by the API 26 check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createServiceChannel(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Service";
        NotificationChannel channel = new NotificationChannel("channel_service", name, NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
    }

    public static TracMoApp getInstance() {
        return instance;
    }

    private void initAnalytics(){
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleBaseActivity.localizedContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TracMoUtils.logInfo(TAG, "onCreate");
        // The instance is assigned first, so code running later in onCreate can already call
        // getInstance().
        instance = this;
        String packageName = getApplicationContext().getPackageName();
        // BrandKeys.brandKey is changed only when the package name ends with "cubitag".
        if(packageName.endsWith(flavorSuffix))
            BrandKeys.brandKey = flavorSuffix;
        cloudService = new CloudClient(getApplicationContext());
        dataStore = new TrackerDatabase(getApplicationContext());

        String token = getSharedPreferences("GCM_TOKEN", MODE_PRIVATE).getString(CloudClient.pushTokenPrefKey, null);
        // The ping runs only when the device serial is 8 characters long, no push token is stored
        // and the user is logged in, and its result is only logged.
        if(Build.SERIAL.length() == 8 && token == null) {
            TracMoUtils.logDebug(TAG,"isLogin: " + cloudService.isLoggedIn());
            if (cloudService.isLoggedIn())
                cloudService.pingServer(new ResultCallback() {
                    @Override
                    public void onResult(Boolean success, String error) {
                        TracMoUtils.logDebug(TAG,"reportAndSignOut: " + success);
                    }
                });
        }
        uiHelper = new HintState(getApplicationContext());
        initAnalytics();
        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        new FontLoader(this).applyFonts();
        VolleyManager.configureServerTrust();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createMainChannel();
            createServiceChannel();
        }
    }
}

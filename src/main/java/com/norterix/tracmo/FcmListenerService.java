/*
 * Handles Firebase push messages by reading the first data entry as a JSON object and acting on
 * its "type" field. The types cover tracker list changes, logout, remote ringing of a tracker or
 * this phone, location requests and updates, and alert or general notifications. Handlers work
 * through the tracker service singleton, the tracker manager, the app data store, EventBus events
 * and the notification helper. After a "main" message, user data is refetched and handed to a
 * background task, and the station list is refetched, saved in Paper storage and announced with an
 * IndexModel event. New tokens are saved to shared preferences and then passed to the uploader.
 */
package com.norterix.tracmo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.Station.constants.StationKeys;
import com.norterix.tracmo.Station.services.StationMainService;
import com.norterix.tracmo.Station.services.RetrofitClient;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.NotificationActivity;
import com.norterix.tracmo.activity.ShareActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.constant.ApiConstants;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.event.IndexModel;
import com.norterix.tracmo.event.MessageModel;
import com.norterix.tracmo.event.Token;
import com.norterix.tracmo.event.Wrapper;
import com.norterix.tracmo.task.FcmTask;
import com.norterix.tracmo.ui.notification.NotificationHelper;
import com.norterix.tracmo.util.FcmTokenUploader;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.FcmVO;

import de.greenrobot.event.EventBus;

import io.paperdb.Paper;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Static, so subscribers anywhere in the app receive each parsed T4AlertAms payload. A
     * PublishSubject hands items only to current subscribers and replays nothing to later ones.
     */
    public static PublishSubject<FcmVO> fcmVoSubject = PublishSubject.create();
    private NotificationHelper notificationHelper;
    /**
     * Holds the issued_at of the last accepted "found" message and is shared by all instances. It
     * is 0 until the first one arrives.
     */
    private static long lastFoundIssuedAt = 0;


    /**
     * Reads the language tag stored under "language" in TCLOUD_SP, defaulting to "en-us". It
     * copies the app configuration and overrides only the locale, so ring notification text
     * follows the in-app language rather than the system locale.
     */
    private Resources getLocalizedResources() {
        SharedPreferences sp = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        String lang = sp.getString("language", "en-us");

        Context context = getApplicationContext();
        Configuration conf = context.getResources().getConfiguration();
        Configuration localConfig = new Configuration(conf);
        localConfig.setLocale(Locale.forLanguageTag(lang));

        return context.createConfigurationContext(localConfig).getResources();
    }

    public FcmListenerService() {
        notificationHelper = new NotificationHelper();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.i("FcmListenerService", "From: " + message.getFrom());
        Log.i("FcmListenerService", "Message: " + message.getData());

        // Messages with an empty data map are ignored entirely.
        if (message.getData().size() > 0) {

            // Only the first entry is read, whatever its key. Its value must be a JSON object
            // string, otherwise the JSONException is logged and the message is dropped.
            Map.Entry<String, String> entry = message.getData().entrySet().iterator().next();
            TracMoUtils.logWarning("FcmListenerService", "entry.getValue(): " + entry.getValue());

            try {
                JSONObject fcmData = new JSONObject(entry.getValue());

                // T4AlertAms is handled twice: here it is published and its tone starts, and later
                // the else-if chain also shows its notification and stores the unread count.
                if (fcmData.optString("type").equals("T4AlertAms")) {
                    FcmVO fcmVO = (new Gson()).fromJson(entry.getValue(), FcmVO.class);
                    fcmVoSubject.onNext(fcmVO);

                    //play alert tone
                    TracMoApplication.Companion.getRxAudio().playSongRepeated(R.raw.ams, 0, true);
                }
                if (fcmData.optString("type").equals("main")) {
                    // Removing a tracker runs only when the service is running and the payload
                    // names delete_device_id. Otherwise the code goes straight to the refetch.
                    Boolean deleteId = fcmData.has("delete_device_id");
                    if (TracService.getInstance() != null && deleteId) {
                        String deleteMajorMinor = fcmData.optString("delete_device_id");
                        Log.i("FcmListenerService", "removeTracMo: " + deleteMajorMinor);
                        TObject tObject = TracMoApp.getInstance().dataStore.queryMain(new TObject(2, deleteMajorMinor));
                        // These early returns, for an unknown tracker or one marked shared_from,
                        // also skip the two refetches below.
                        if (tObject == null) return;

                        TracMoUtils.logDebug("FcmListenerService", tObject.sharedState.equals("shared_from") + " removeTracMo:" + tObject.sharedState);

                        // tags shared from another user are not removed here
                        if (tObject.sharedState.equals("shared_from")) return;

                        String storedVersion = TracMoApp.getInstance().dataStore.getTrackerColumn(2, deleteMajorMinor, "firmware");
                        // unassignTracMo's flag is true only when compareVersions gives a positive
                        // result for the stored firmware against "3.06.05".
                        int majorMinor = TracMoUtils.compareVersions(storedVersion, "3.06.05");
                        TracMoUtils.logDebug("FcmListenerService", TracMoApp.getInstance().dataStore.getTrackerColumn(2, deleteMajorMinor, "firmware") + " majorMinor ");

                        TracService.getInstance().unassignTracMo(deleteMajorMinor, (majorMinor > 0));
                    }

                    // Both lists are fetched again so the local copies reflect the change on the
                    // server.
                    fetchUserMain(this);
                    fetchStationMain(this);

                } else if (fcmData.optString("type").equals("logout")) {
                    // Personal data is cleared first, and only then is the Wrapper event posted so
                    // listeners react to a logged-out state.
                    TracMoApp.getInstance().cloudService.clearPersonalData();
                    EventBus.getDefault().post(new Wrapper());
                } else if (fcmData.optString("type").equals("ring")) {
                    JSONObject ringMsg = fcmData.optJSONObject("message");

                    // A null result means device_id is not a known tracker, and it may instead
                    // name this phone.
                    TracMo tracMo = TracManager.getInstance().getByMajorMinor(ringMsg.optString("device_id"));
                    if (TracService.getInstance() == null) return;
                    if (tracMo != null) {
                        // Path for a connected tracker (status 1) with no pending remote ring: the
                        // start or stop command is written at once. A ring request also records
                        // where it came from and shows a localized "is ringing" notification.
                        if ((tracMo.getStatus() == 1) && !tracMo.bIsRemoteRinging) {
                            if (ringMsg.optBoolean("ringing")) {
                                byte[] alertBuffer = AudioConstants.buildCommand(AudioConstants.ALERT_COMMAND, AudioConstants.getAlertLevel());
                                TracService.getInstance().writeCommand(tracMo, alertBuffer);
                                TracService.getInstance().updateRemoteRingLocation(ringMsg.optString("device_id"), ringMsg.optString("request_from"));
                                notificationHelper.showAlertNotification(this, getString(R.string.app_name), String.format(getLocalizedResources().getString(R.string.is_ringing), TracMoApp.getInstance().dataStore.getTrackerName(ringMsg.optString("device_id"))), 0, true, null);
                            } else {
                                byte[] alertBuffer = AudioConstants.STOP_ALERT_COMMAND;
                                TracService.getInstance().writeCommand(tracMo, alertBuffer);
                            }
                        } else {
                            // Path for the rest: a ring request for a disconnected tracker sets
                            // bIsRemoteRinging and asks for a connection instead of writing a
                            // command. A connected tracker that is already remote-ringing gets no
                            // second ring.
                            if (ringMsg.optBoolean("ringing")) {
                                if (tracMo.getStatus() != 1) {
                                    tracMo.bIsRemoteRinging = true;
                                    TracService.getInstance().connectTracMo(tracMo.getBdAddress());
                                }
                            } else {
                                // A stop request for a connected tracker writes the stop command
                                // and then disconnects it. A stop request for a disconnected
                                // tracker does nothing.
                                if (tracMo.getStatus() == 1) {
                                    byte[] alertBuffer = AudioConstants.STOP_ALERT_COMMAND;
                                    TracService.getInstance().writeCommand(tracMo, alertBuffer);

                                    tracMo.disconnectG3Rx();
                                }
                            }
                        }
                    } else {
                        // ring request addressed to this phone
                        if (ringMsg.optString("device_id").equals(TracMoUtils.getDeviceIdentifier())) {
                            if (ringMsg.optBoolean("ringing")) {
                                TracService.getInstance().triggerFindPhone(AudioConstants.PHONE_RING_SOUND, ringMsg.optString("device_id"));
                            } else {
                                // Stopping both silences the find-phone audio and cancels
                                // notification 1002.
                                TracService.getInstance().stopAudio();
                                String ns = Context.NOTIFICATION_SERVICE;
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
                                mNotificationManager.cancel(1002);
                            }
                        }
                    }
                } else if (fcmData.optString("type").equals("tracker_ring")) {
                    String trackerMessage = fcmData.optString("message");
                    String username = fcmData.optString("username");
                    TracMo trackerTracMo = TracManager.getInstance().getByMajorMinor(fcmData.optString("device_id"));
                    // A tracker_ring notification appears only while the service is running and
                    // the device_id is a known tracker.
                    if (TracService.getInstance() == null) return;
                    if (trackerTracMo != null) {
                        notificationHelper.showAlertNotification(this, getString(R.string.app_name), trackerMessage, 0, true, null);
                    }

                } else if (fcmData.optString("type").equals("force_location_update")) {
                    TracMoUtils.logWarning("FcmListenerService", "FCM force_location_update is triggered");
                    // Location requests are dropped when the tracker service is not running.
                    if (TracService.getInstance() == null) return;
                    TracService.getInstance().forceLocationUpdate(fcmData.optString("device_id"), fcmData.optString("request_from"));
                    TracMoUtils.logDebug("FcmListenerService", "force_location_update");

                } else if (fcmData.optString("type").equals("latest_location")) {
                    TracMoUtils.logWarning("FcmListenerService", "FCM latest_location is triggered");

                    // The raw last_location_info string is stored for the device and also posted
                    // unchanged to listeners.
                    TracMoApp.getInstance().dataStore.updateLastSeen(fcmData.optString("device_id"), fcmData.optString("last_location_info"));
                    EventBus.getDefault().post(new MessageModel(fcmData.optString("last_location_info")));
                } else if (fcmData.optString("type").equals("disconnect_pending")) {
                    // no notification for disconnect_pending
                } else if (fcmData.optString("type").equals("T4AlertAda") || fcmData.optString("type").equals("T4AlertAms")) {

                    // Tapping these alerts opens the advanced settings screen for the reporting
                    // device. The notification title is that device's stored tracker name.
                    Intent intent1 = new Intent(this, AdvSettingActivity.class);
                    intent1.putExtra("extra_id", fcmData.optString("device_id"));
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    notificationHelper.showAlertNotification(this, TracMoApp.getInstance().dataStore.getTrackerName(fcmData.optString("device_id")), fcmData.optString("message"), fcmData.optInt("report_type"), false, intent1);
                    // Stores unread_count as the badge number, or 0 if the field is absent. The
                    // Token event that follows tells listeners to refresh.
                    getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putInt("notification_num", fcmData.optInt("unread_count")).apply();
                    EventBus.getDefault().post(new Token());
                } else {
                    if (fcmData.optString("type").equals("found")) {
                        // ignore a repeated found message within 2 seconds
                        if (lastFoundIssuedAt == 0 || ((fcmData.optLong("issued_at") - lastFoundIssuedAt) / 1000) >= 2) {
                            lastFoundIssuedAt = fcmData.optLong("issued_at");
                        } else return;
                    }

                    // Stays null for types other than announcement and sharing, so their
                    // notification carries no tap action.
                    PendingIntent pendingIntent = null;
                    if (fcmData.optString("type").equals("announcement")) {
                        TracMoUtils.logWarning("FcmListenerService", fcmData.optString("type") + "_type");
                        Intent intent = new Intent(this, NotificationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("position", 0);
                        // Both tap intents use request code 0. Announcements update an existing
                        // PendingIntent, while sharing cancels it and builds a new one.
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    if (fcmData.optString("type").equals("sharing")) {
                        Intent intent = new Intent(this, ShareActivity.class);
                        intent.putExtra("extra_id", fcmData.optString("device_id"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }

                    if (fcmData.optString("type").equals("T4Alert") || fcmData.optString("type").equals("T4Alert2B")) {
                        TracMoUtils.logDebug("FcmListenerService", "T4Alert/T4Alert2B " + fcmData.toString());
                        String device_id = fcmData.optString("device_id");
                        String report_type = fcmData.optString("report_type");
                        // userToggle is read as decimal digit flags. The thousands digit enables
                        // report 11 and the tens digit enables report 12; for example, 1010
                        // enables both and 10 enables only 12. A negative value is clamped to 0,
                        // which turns both off.
                        int userToggle = TracMoApp.getInstance().dataStore.getAlert(device_id);
                        if (userToggle < 0) userToggle = 0;
                        switch (report_type) {
                            case "11":
                                if ((userToggle % 10000 / 1000) == 1) {
                                    // The repeat setting packs two counts into one number. For
                                    // example, 305 gives 305 / 100 = 3 repeats for report 11 and
                                    // 305 % 100 = 5 for report 12.
                                    int number = TracMoApp.getInstance().dataStore.getRepeatAlert(device_id);
                                    int numSucc = number / 100;
                                    playAlert(AudioConstants.REPORT_11_ALERT, numSucc);
                                } else {
                                    // When the alert is switched off, T4Alert2B still plays the
                                    // sound with repeat 0, but neither type produces a
                                    // notification.
                                    if (fcmData.optString("type").equals("T4Alert2B")) {
                                        playAlert(AudioConstants.REPORT_11_ALERT, 0);
                                    }
                                    // alert switched off: no notification
                                    return;
                                }
                                break;
                            case "12":
                                if ((userToggle % 100 / 10) == 1) {
                                    int number = TracMoApp.getInstance().dataStore.getRepeatAlert(device_id);
                                    int numSucc = number % 100;
                                    playAlert(AudioConstants.REPORT_12_ALERT, numSucc);
                                } else {
                                    if (fcmData.optString("type").equals("T4Alert2B")) {
                                        playAlert(AudioConstants.REPORT_12_ALERT, 0);
                                    }
                                    // alert switched off: no notification
                                    return;
                                }
                                break;
                        }

                    }
                    // Report types other than 11 and 12 reach this point with no sound and get
                    // only the notification.
                    TracMoUtils.logWarning("FcmListenerService", fcmData.optString("message") + "_message");
                    // Subject and message default to empty strings when they are absent. The
                    // unread count and Token event then follow the same pattern as the ADA/AMS
                    // branch.
                    notificationHelper.showPendingNotification(this, fcmData.optString("subject"), fcmData.optString("message"), pendingIntent);
                    getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putInt("notification_num", fcmData.optInt("unread_count")).apply();
                    EventBus.getDefault().post(new Token());
                }
            } catch (JSONException e) {
                TracMoUtils.logError("FcmListenerService", e.toString());
            }
        }
    }

    @Override
    public void onCreate() {
        TracMoUtils.logInfo("FcmListenerService", "onCreate");
        // Keeps sessionCount below 1000 by resetting it to 0 once it reaches 999.
        if (TracMoApp.sessionCount >= 999) {
            TracMoApp.sessionCount = 0;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FcmTask task = new FcmTask(this);
        task.cancel(true);
        notificationHelper = null;
    }

    private static void fetchStationMain(final Context context) {
        Log.i("FcmListenerService", "getStationMain is triggered");
        StationMainService stationMainService = RetrofitClient.getRetrofit().create(StationMainService.class);
        // Sends the stored access token as a Bearer header, or just "Bearer " when none is saved.
        String token = "Bearer " + (context).getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "");

        // Takes only the first emission, or an error if there is none, and runs the request on the
        // IO scheduler. Failures are only logged.
        stationMainService.getStationMainWithRx(token, ApiConstants.getApiVersion()).firstOrError().subscribeOn(Schedulers.io()).subscribe(stationMainResponse -> {
            Log.i("FcmListenerService", "Get Station Main Response:" + stationMainResponse.toString());

            if (stationMainResponse.getT4List() != null) {
                // The old list is deleted before the new one is written, and the IndexModel event
                // carries the new list's size. A response with a null list leaves the stored data
                // untouched.
                Paper.book().delete(StationKeys.getSavedT4());
                Paper.book().write(StationKeys.getSavedT4(), stationMainResponse.getT4List());
                EventBus.getDefault().post(new IndexModel(stationMainResponse.getT4List().size()));
            }
        }, throwable -> TracMoUtils.logError("FcmListenerService", "getStationMain: " + throwable.toString()));
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        //store fcm token
        getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).edit().putString("gcm_token", s).apply();
        // The token is saved before the uploader runs, so the uploader can read it back from
        // GCM_TOKEN.
        FcmTokenUploader.sendFcmTokenIfNeeded(this);
    }

    /**
     * @param alertAudioResID the resID of the raw audio
     * @param repeat          the repeat number of the audio
     */
    private void playAlert(int alertAudioResID, int repeat) {
        // Delegates to the shared audio player, always passing true as the third argument.
        TracMoApplication.Companion.getRxAudio().playSongRepeated(alertAudioResID, repeat, true);
    }

    private static void fetchUserMain(final Context context) {
        TracMoApp.getInstance().cloudService.getUserMain(new ResultCallback() {
            @Override
            public void onResult(Boolean isFetchSuccess, final String result) {
                TracMoUtils.logDebug("FcmListenerService", "getUserMain: " + isFetchSuccess);
                // The raw result string goes to a fresh FcmTask only on success with a non-null
                // result. Failed fetches are only logged.
                if (isFetchSuccess && context != null && result != null) {
                    FcmTask task = new FcmTask(context);
                    task.execute(result);
                }
            }
        });
    }
}

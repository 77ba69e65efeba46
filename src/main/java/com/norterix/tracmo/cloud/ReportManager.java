/*
 * Collects app and device events as ReportLog entries in the shared Reports buffer and uploads the
 * whole buffer to the cloud. Every public report method builds one entry, adds it, and then calls
 * flushReports. flushReports starts an upload only when the buffer is full or more than a day has
 * passed since the last successful upload, and only if no upload is already in flight. sendReport
 * builds a Retrofit client per call and enqueues the request, and on success the asynchronous
 * callback clears the sent entries and resets the day clock. The static lastReportTime and
 * uploading flag are the state shared between the report calls and that callback.
 */
package com.norterix.tracmo.cloud;

import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.Object.ReportLog;
import com.norterix.tracmo.Object.Reports;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ReportManager {
    private static final String logTag = "e";
    /**
     * Starts at class load, so unless the buffer fills, the first time-based upload waits more
     * than a day from then.
     */
    private static long lastReportTime = System.currentTimeMillis();
    /** True while an upload is waiting for its response. */
    private static final AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Like the other report methods below, builds one entry, appends it to the buffer and may
     * trigger an upload; fields not set here keep the ReportLog defaults.
     */
    public static void reportFindPhone(String device_id) {
        TracMoUtils.logInfo(logTag, "Find phone");

        ReportLog reportLog = new ReportLog();
        reportLog.find_phone = true;
        reportLog.device_id = device_id;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportFindTracmo(String device_id) {
        TracMoUtils.logInfo(logTag, "Find tracMo");
        ReportLog reportLog = new ReportLog();
        reportLog.find_tracmo = true;
        reportLog.device_id = device_id;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportMovingAlert(String device_id, String moving_alert) {
        TracMoUtils.logInfo(logTag, "moving_alert");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.moving_alert = moving_alert;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    /**
     * Also records phone model, platform and SDK level, as the connection, language, battery,
     * motion and OAD initiate reports do.
     */
    public static void reportOadCallback(String device_id, String oad_callback) {
        TracMoUtils.logInfo(logTag, "OAD Report");

        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.oad_callback = oad_callback;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportOutOfRangeAlert(String device_id, String out_range_alert) {
        TracMoUtils.logInfo(logTag, "out_range_alert");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.out_range_alert = out_range_alert;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportPowerSetting(String device_id, String power_setting) {
        TracMoUtils.logInfo(logTag, "Power Control");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.power_setting = power_setting;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportUnexpectedConnection(String device_id, String unexpected_connection_parameters) {
        TracMoUtils.logInfo(logTag, "Unexpected Connection parameters");

        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.unexpected_connection_parameters = unexpected_connection_parameters;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportAppForeground(String location_permission) {
        TracMoUtils.logInfo(logTag, "App foreground");
        ReportLog reportLog = new ReportLog();
        reportLog.app_foreground = true;
        reportLog.location_permission = location_permission;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportInRangeAlert(String device_id, String in_range_alert) {
        TracMoUtils.logInfo(logTag, "in_range_alert");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.in_range_alert = in_range_alert;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportEnterMapView() {
        TracMoUtils.logInfo(logTag, "enter_map_view");
        ReportLog reportLog = new ReportLog();
        reportLog.enter_map_view = true;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportScene(String applied_scene) {
        // Logged at warning level, unlike the other reports, but otherwise handled the same way.
        TracMoUtils.logWarning(logTag, "sceneReport");
        ReportLog reportLog = new ReportLog();
        reportLog.applied_scene = applied_scene;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportCommunitySearchStatus(String device_id, String community_search_status) {
        TracMoUtils.logInfo(logTag, "community_search_status");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.community_search_status = community_search_status;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    public static void reportLanguageConflict(String server_locale, String mobile_locale) {
        TracMoUtils.logInfo(logTag, "Language conflict");
        ReportLog reportLog = new ReportLog();
        reportLog.server_locale = server_locale;
        reportLog.mobile_locale = mobile_locale;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    /**
     * A new Retrofit instance and API proxy are built on every send. The trailing slash is added
     * because Retrofit rejects a base URL that does not end in "/", and "reportlog" in
     * ReportingApi is resolved relative to it.
     */
    private static ReportingApi buildApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CloudClient.baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(ReportingApi.class);
    }

    // Sends the collected logs once the buffer is full or a day has passed since the last upload
    private static void flushReports() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. compareAndSet is evaluated
        // only when the size or time test passes, and it lets just one caller set the flag, so
        // overlapping calls cannot start a second upload before the first callback releases it.
        if ((Reports.getInstance().isFull() || System.currentTimeMillis() - lastReportTime > 24 * 60 * 60 * 1000)
                && uploading.compareAndSet(false, true)) {
            // The request holds the logs buffered now; only those are dropped once it succeeds.
            final int sentCount = Reports.getInstance().size();
            try {
            // Runs the request asynchronously; the flag stays set until one of the callbacks below
            // runs.
            sendReport(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Released first so that an exception in the handling below cannot leave later
                    // uploads blocked.
                    uploading.set(false);
                    if (response.isSuccessful()) {
                        TracMoUtils.logInfo(logTag, "OK");
                        // The sent logs are cleared and the clock reset only on success. After a
                        // failed upload the logs stay buffered and the next report tries again.
                        Reports.getInstance().clear(sentCount);
                        lastReportTime = System.currentTimeMillis();
                    } else {
                        try {
                            // Expects a JSON error body with a "message" field; a missing or
                            // non-JSON body lands in the catch and is only logged.
                            JSONObject obj = new JSONObject(response.errorBody().string());
                            TracMoUtils.logVerbose(logTag, "code: " + response.code() + " /message: " + obj.getString("message"));
                        } catch (Exception ex) {
                            TracMoUtils.logInfo(logTag, ex.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // On a network or conversion failure the flag is released, but the logs and
                    // lastReportTime are left alone, so the next report whose checks pass tries
                    // again.
                    uploading.set(false);
                }
            });
            } catch (RuntimeException e) {
                // A synchronous failure while building or enqueuing the call never reaches the
                // callbacks. The flag is released here before rethrowing, because otherwise every
                // later flush would be skipped.
                uploading.set(false);
                throw e;
            }
        } else {
            // Also reached when an upload is already running, not only when the buffer has room.
            TracMoUtils.logInfo(logTag, "not full");
        }

    }

    /**
     * Turns each sensor's stored action list into arrival-sensor reports, one per action element.
     * locationState 0, 1 and 2 become "away", "arrive" and "click"; any other value leaves the
     * type null.
     */
    public static void reportArrivalSensors(String device_id, int locationState, HashMap<String, String> arrivalSensors) {

        String actionType = null;
        switch (locationState) {
            case 0:
                actionType = "away";
                break;
            case 1:
                actionType = "arrive";
                break;
            case 2:
                actionType = "click";
                break;
            default:
                break;
        }

        // Each map value must be a JSON array string. A parse error skips the rest of that entry,
        // but earlier elements of it may already have been reported, and later entries still run.
        for (Map.Entry<String, String> entry : arrivalSensors.entrySet()) {
            try {
                JSONArray actions = new JSONArray(entry.getValue());
                String channel = null;
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i).getJSONObject("action");
                    Iterator<String> actionKeys = action.keys();
                    String actionValue = null;
                    // Only the last key of the action object decides the reported value. For the
                    // "nest" map key the value is that key's string. Otherwise a "toggle" key
                    // keeps the value "toggle", and any other key maps its boolean to "on" or
                    // "off". Example: map key "hue" with [{"action":{"power":false}}] and state 1
                    // gives type "arrive", channel "hue", action "off". An empty action object
                    // reports a null action.
                    while (actionKeys.hasNext()) {
                        channel = actionKeys.next();
                        actionValue = channel;
                        if ("nest".equals(entry.getKey())) {
                            actionValue = action.getString(channel);
                        } else if (channel.equals("toggle")) {
                            continue;
                        } else {
                            if (action.getBoolean(channel)) {
                                actionValue = "on";
                            } else {
                                actionValue = "off";
                            }
                        }
                    }
                    // Called once per array element, so each element runs its own flush check.
                    reportArrivalSensor(device_id, actionType, entry.getKey(), actionValue);
                }

            } catch (Exception ex) {
                TracMoUtils.logError(logTag, ex.toString());
            }
        }

    }

    /**
     * Receives the derived state name as the sensor type, the map key as the channel and the
     * computed value as the action.
     */
    private static void reportArrivalSensor(String device_id, String arrival_sensor_type, String arrival_sensor_channel, String arrival_sensor_action) {
        TracMoUtils.logInfo(logTag, "arrival_sensor");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.arrival_sensor_type = arrival_sensor_type;
        reportLog.arrival_sensor_channel = arrival_sensor_channel;
        reportLog.arrival_sensor_action = arrival_sensor_action;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    // value packs the alert settings as decimal digits; repeat packs in-range and out-of-range repeat counts
    public static void reportMoreAlerts(String device_id, int value, int repeat) {
        TracMoUtils.logInfo(logTag, "More Alert");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        // A value of zero or below reports the toggle as off and leaves every alert field below
        // unset.
        reportLog.more_alerts_toggle = value > 0;

        if (reportLog.more_alerts_toggle) {
            // Reading value from the left: moving_alert_sensitivity takes everything from the
            // millions place up. Each lower digit then feeds one flag in field order, moving phone
            // and tracmo, in-range phone and tracmo, out-of-range phone and tracmo, and only a
            // digit of 1 counts as true. repeat holds the in-range count from the hundreds place
            // up and the out-of-range count in its last two digits. Example: value 3110101 and
            // repeat 205 give sensitivity 3, moving true/true, in-range false/true, out-of-range
            // false/true, repeats 2 and 5.
            reportLog.moving_alert_sensitivity = (value / 1000000);
            reportLog.moving_alert_phone = (value % 1000000 / 100000) == 1;
            reportLog.moving_alert_tracmo = (value % 100000 / 10000) == 1;

            reportLog.in_range_alert_phone = (value % 10000 / 1000) == 1;
            reportLog.in_range_alert_tracmo = (value % 1000 / 100) == 1;
            reportLog.in_range_alert_repeat = (repeat / 100);

            reportLog.out_range_alert_phone = (value % 100 / 10) == 1;
            reportLog.out_range_alert_tracmo = (value % 10) == 1;
            reportLog.out_range_alert_repeat = (repeat % 100);
        }

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportBattery(String device_id, int battery, String connection_parameters) {
        TracMoUtils.logInfo(logTag, "Battery report");

        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.battery = battery;
        reportLog.connection_parameters = connection_parameters;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportMotion(String device_id, long last_movement_timestamp, String peripheral_diagnostics) {
        TracMoUtils.logInfo(logTag, "Motion report");
        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.last_motion_timestamp = last_movement_timestamp;
        reportLog.peripheral_diagnostics = peripheral_diagnostics;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();
    }

    public static void reportOadInitiate(String device_id, String current_firmware, String target_firmware) {
        TracMoUtils.logInfo(logTag, "OAD Initiate");

        ReportLog reportLog = new ReportLog();
        reportLog.device_id = device_id;
        reportLog.current_firmware = current_firmware;
        reportLog.target_firmware = target_firmware;
        reportLog.phone_model = TracMoUtils.getDeviceName();
        reportLog.platform = "android";
        reportLog.os_version = "" + android.os.Build.VERSION.SDK_INT;

        Reports.getInstance().addLog(reportLog);
        flushReports();

    }

    /**
     * Posts the Reports singleton with the bearer token and language from the app's cloud service.
     * Calling it directly skips the uploading flag and never clears the buffer, because only
     * flushReports does those.
     */
    public static void sendReport(Callback<ResponseBody> callback) {
        TracMoUtils.logWarning(logTag, "sendReport");
        ReportingApi api = buildApi();
        Call<ResponseBody> call = api.report(Reports.getInstance(), TracMoApp.getInstance().cloudService.getBearerToken(),
                TracMoApp.getInstance().cloudService.getLanguage());

        // enqueue returns at once and the callback runs later, so nothing after this line sees the
        // upload result.
        call.enqueue(callback);
    }


}

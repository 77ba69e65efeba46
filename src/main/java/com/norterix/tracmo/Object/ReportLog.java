/*
 * Holds one diagnostic record for upload, with one nullable field per reported property, and
 * stamps its time and the phone's identifier when it is created.
 */
package com.norterix.tracmo.Object;

import androidx.annotation.Keep;

import com.norterix.tracmo.util.TracMoUtils;

/**
 * Keep stops code shrinking from removing or renaming this class. The snake_case field names are
 * the keys Gson writes when Reports serializes its list.
 */
@Keep
public class ReportLog {
    /**
     * Private and without an accessor, but Gson reads fields by reflection, so it still appears in
     * the serialized JSON.
     */
    private String mobile_id;
    public String device_id;
    public long event_timestamp;
    public String connection_parameters;
    public String unexpected_connection_parameters;
    public String peripheral_diagnostics;
    public String target_firmware;
    public String current_firmware;
    public String oad_callback;
    /**
     * The boxed types in this class stay null until set. Gson skips null fields by default, so a
     * record only carries the properties a caller filled in.
     */
    public Integer reason_code;
    public Integer location_update_fail;
    public Boolean app_foreground;
    public Boolean enter_map_view;
    public Integer battery;
    public String power_setting;
    public String platform;
    public String phone_model;
    public String os_version;
    public String location_permission;
    public Boolean find_phone;
    public Boolean find_tracmo;
    public Boolean sharing;
    public String in_range_alert;
    public Boolean in_range_alert_phone;
    public Boolean in_range_alert_tracmo;
    public Integer in_range_alert_repeat;
    public String out_range_alert;
    public Boolean out_range_alert_phone;
    public Boolean out_range_alert_tracmo;
    public Integer out_range_alert_repeat;
    public String moving_alert;
    public Boolean moving_alert_phone;
    public Boolean moving_alert_tracmo;
    public Integer moving_alert_sensitivity;
    public Long last_motion_timestamp;
    public String server_locale;
    public String mobile_locale;
    public String arrival_sensor_channel;
    public String arrival_sensor_type;
    public String arrival_sensor_action;
    public String applied_scene;
    public Boolean more_alerts_toggle;
    public String community_search_status;

    /**
     * Sets the timestamp to the creation time in epoch milliseconds, not the time of upload. The
     * identifier comes from TracMoUtils at construction, so every record made on the same device
     * shares it.
     */
    public ReportLog() {
        event_timestamp = System.currentTimeMillis();
        mobile_id = TracMoUtils.getDeviceIdentifier();
    }
}

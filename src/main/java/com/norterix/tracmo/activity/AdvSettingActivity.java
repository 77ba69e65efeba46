package com.norterix.tracmo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AdvSettingManager;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.constant.LegacyAdvSetting;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.MainInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alert settings of one device, opened with its id in "extra_id" (EditActivity, and the alert
 * notifications of TracService and FcmListenerService). The settings are the table_tracker columns
 * "alert" and "alert_repeat":
 * alert = sign (main toggle) × (sensitivity·10^6 + phone motion·10^5 + tracker motion·10^4 +
 * phone in range·10^3 + tracker in range·10^2 + phone out of range·10 + tracker out of range),
 * alert_repeat = in-range repeat·100 + out-of-range repeat.
 * Leaving the screen saves a change to the database and to Paper, sends it to the cloud
 * (POST device/adv) and, when the tracker is connected, writes it to the tracker.
 * A tracker's power row opens its transmit power list (ListActivity mode 5).
 */
public class AdvSettingActivity extends LocaleBaseActivity {

    private static final String TAG = AdvSettingActivity.class.getSimpleName();

    /** String resource ids of the transmit power labels, in the same order as powerLevels. */
    public static final SparseArray<Integer> powerLabelResIds = new SparseArray<Integer>() {
        {
            put(0, R.string.power_level_max);
            put(1, R.string.power_level_high);
            put(2, R.string.power_level_medium_high);
            put(3, R.string.power_level_medium);
            put(4, R.string.power_level_low);
            put(5, R.string.power_level_min);
        }
    };

    /**
     * Transmit power levels, index for index with powerLabelResIds, as the assign request carries
     * them; 0 is none of them (it keeps the tracker's power, and ListActivity ticks no row for it).
     */
    public static final List<Byte> powerLevels = Arrays.asList(
            (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);

    /** Motion sensitivity runs from 1 to this; 0 in the stored value means the highest. */
    private static final int MAX_SENSITIVITY = 8;

    /** The gap between the commands written to the tracker, as the scenes leave it. */
    private static final long COMMAND_GAP_MS = 2000;

    /** Choices of how many times an alert sound repeats. */
    private static final int REPEAT_CHOICES = 6;

    /** The request code of the transmit power list (ListActivity mode 5). */
    private static final int POWER_REQUEST = 5;

    private String deviceId;
    private int deviceType;
    private int alert;
    private int alertRepeat;
    /** The transmit power picked on this screen; 0 while none is known. */
    private byte powerLevel;

    private SwitchCompat moreAlertsSwitch;
    private SwitchCompat outRangePhoneSwitch, outRangeTrackerSwitch;
    private SwitchCompat inRangePhoneSwitch, inRangeTrackerSwitch;
    private SwitchCompat motionPhoneSwitch, motionTrackerSwitch;
    private Spinner outRangeRepeatSpinner, inRangeRepeatSpinner;
    private SeekBar sensitivityBar;
    private TextView sensitivityText, powerText;
    private View alertsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_setting);

        deviceId = getIntent().getStringExtra("extra_id");
        if (deviceId == null) {
            finish();
            return;
        }
        // Tags have an 8-character major_minor id; any other id is an M1 beacon.
        deviceType = deviceId.length() == 8 && !deviceId.contains(":") ? 2 : 4;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.adv_settings);
        ((TextView) findViewById(R.id.txt_device_name)).setText(
                TracMoApp.getInstance().dataStore.getTrackerName(deviceId));

        moreAlertsSwitch = findViewById(R.id.sw_more_alerts);
        outRangePhoneSwitch = findViewById(R.id.sw_out_range_phone);
        outRangeTrackerSwitch = findViewById(R.id.sw_out_range_tracker);
        inRangePhoneSwitch = findViewById(R.id.sw_in_range_phone);
        inRangeTrackerSwitch = findViewById(R.id.sw_in_range_tracker);
        motionPhoneSwitch = findViewById(R.id.sw_motion_phone);
        motionTrackerSwitch = findViewById(R.id.sw_motion_tracker);
        outRangeRepeatSpinner = findViewById(R.id.spinner_out_range_repeat);
        inRangeRepeatSpinner = findViewById(R.id.spinner_in_range_repeat);
        sensitivityBar = findViewById(R.id.seek_sensitivity);
        sensitivityText = findViewById(R.id.txt_sensitivity);
        alertsLayout = findViewById(R.id.layout_alerts);
        powerText = findViewById(R.id.txt_power);

        List<String> repeatLabels = new ArrayList<>();
        repeatLabels.add(getString(R.string.alert_repeat_none));
        for (int i = 1; i < REPEAT_CHOICES; i++) {
            repeatLabels.add(getResources().getQuantityString(R.plurals.alert_repeat_times, i, i));
        }
        outRangeRepeatSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, repeatLabels));
        inRangeRepeatSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, repeatLabels));

        sensitivityBar.setMax(MAX_SENSITIVITY - 1);
        sensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivityText.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        moreAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alertsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // M1 beacons have neither a speaker nor a motion sensor: only the phone's range alerts.
        if (deviceType == 4) {
            outRangeTrackerSwitch.setVisibility(View.GONE);
            inRangeTrackerSwitch.setVisibility(View.GONE);
            findViewById(R.id.layout_motion).setVisibility(View.GONE);
            findViewById(R.id.layout_power).setVisibility(View.GONE);
        }
        findViewById(R.id.layout_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPowerList();
            }
        });

        showSettings(TracMoApp.getInstance().dataStore.getAlert(deviceId),
                TracMoApp.getInstance().dataStore.getRepeatAlert(deviceId));
        // What the screen shows (an unset sensitivity shows as the highest) is what counts as
        // unchanged.
        alert = readAlert();
        alertRepeat = readRepeat();
    }

    /** The tracker's transmit power list, as G3UtilsKt.showDeviceOptions names the product. */
    private void openPowerList() {
        MainInfo mainInfo = G3UtilsKt.findMainInfo(deviceId);
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("extra", 5);
        intent.putExtra("extra_string", deviceId);
        intent.putExtra("key_extra_power", powerLevel);
        intent.putExtra("G3Product", mainInfo != null && mainInfo.getColorCode().startsWith("g3s_") ? "Leaf" : "Cubitag");
        if (mainInfo != null) intent.putExtra("extra_id", mainInfo.getDeviceMode());
        startActivityForResult(intent, POWER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != POWER_REQUEST || resultCode != RESULT_OK) return;
        powerLevel = data.getByteExtra("key_extra_power", (byte) 0x00);
        powerText.setText(powerLabelResIds.valueAt(powerLevels.indexOf(powerLevel)));
    }

    private void showSettings(int value, int repeat) {
        int digits = Math.abs(value);
        moreAlertsSwitch.setChecked(value > 0);
        alertsLayout.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        motionPhoneSwitch.setChecked(digits % 1000000 / 100000 == 1);
        motionTrackerSwitch.setChecked(digits % 100000 / 10000 == 1);
        inRangePhoneSwitch.setChecked(digits % 10000 / 1000 == 1);
        inRangeTrackerSwitch.setChecked(digits % 1000 / 100 == 1);
        outRangePhoneSwitch.setChecked(digits % 100 / 10 == 1);
        outRangeTrackerSwitch.setChecked(digits % 10 == 1);
        int sensitivity = digits / 1000000;
        if (sensitivity < 1 || sensitivity > MAX_SENSITIVITY) sensitivity = MAX_SENSITIVITY;
        sensitivityBar.setProgress(sensitivity - 1);
        sensitivityText.setText(String.valueOf(sensitivity));
        inRangeRepeatSpinner.setSelection(Math.min(Math.max(repeat / 100, 0), REPEAT_CHOICES - 1));
        outRangeRepeatSpinner.setSelection(Math.min(Math.max(repeat % 100, 0), REPEAT_CHOICES - 1));
    }

    /** The alert value the switches stand for; the main toggle off makes it negative. */
    private int readAlert() {
        int value = (sensitivityBar.getProgress() + 1) * 1000000
                + (motionPhoneSwitch.isChecked() ? 100000 : 0)
                + (motionTrackerSwitch.isChecked() ? 10000 : 0)
                + (inRangePhoneSwitch.isChecked() ? 1000 : 0)
                + (inRangeTrackerSwitch.isChecked() ? 100 : 0)
                + (outRangePhoneSwitch.isChecked() ? 10 : 0)
                + (outRangeTrackerSwitch.isChecked() ? 1 : 0);
        return moreAlertsSwitch.isChecked() ? value : -value;
    }

    private int readRepeat() {
        return inRangeRepeatSpinner.getSelectedItemPosition() * 100 + outRangeRepeatSpinner.getSelectedItemPosition();
    }

    @Override
    public void onBackPressed() {
        if (deviceId != null) saveSettings();
        super.onBackPressed();
    }

    private void saveSettings() {
        int newAlert = readAlert();
        int newRepeat = readRepeat();
        if (newAlert == alert && newRepeat == alertRepeat) return;
        alert = newAlert;
        alertRepeat = newRepeat;
        TracMoUtils.logInfo(TAG, "save " + deviceId + " alert " + alert + " repeat " + alertRepeat);

        TracMoApp.getInstance().dataStore.updateAlert(deviceId, alert, deviceType);
        TracMoApp.getInstance().dataStore.updateRepeatAlert(deviceId, alertRepeat, deviceType);
        // Kept in Paper with the current time and sent at once (POST device/adv).
        AdvSettingManager.updateSingleDeviceAdvSetting(this, deviceId, new LegacyAdvSetting(alert, alertRepeat));
        ReportManager.reportMoreAlerts(deviceId, alert, alertRepeat);
        writeToTracker();
    }

    /**
     * A connected tag gets the settings as the scenes write them, one command every
     * COMMAND_GAP_MS: alerts on with TracService's setup frames for the tracker's own alerts (or
     * alerts off), then the store command. Each command is a new array, as TracService.writeCommand
     * drops a repeat of the array it wrote last.
     */
    private void writeToTracker() {
        if (deviceType != 2 || TracService.getInstance() == null) return;
        final TracMo tracMo = TracManager.getInstance().getByMajorMinor(deviceId);
        if (tracMo == null || tracMo.getStatus() != 1) return;

        List<byte[]> commands = new ArrayList<>();
        if (alert > 0 && (alert % 100000 / 10000 == 1 || alert % 1000 / 100 == 1 || alert % 10 == 1)) {
            commands.add(AudioConstants.concat(AudioConstants.SCENE_ON_COMMAND));
            commands.add(AudioConstants.concat(
                    alert % 1000 / 100 == 1 ? AudioConstants.buildConnectAlertCommand(alertRepeat / 100) : null,
                    AudioConstants.buildMotionSensitivityCommand(new byte[]{(byte) (alert / 1000000)}),
                    alert % 100000 / 10000 == 1 ? AudioConstants.buildMotionAlertCommand() : null,
                    alert % 10 == 1 ? AudioConstants.buildDisconnectAlertCommand(alertRepeat % 100) : null));
        } else {
            commands.add(AudioConstants.concat(AudioConstants.SCENE_OFF_COMMAND));
        }
        commands.add(AudioConstants.buildCommand(new byte[]{0x08}));

        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < commands.size(); i++) {
            final byte[] command = commands.get(i);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TracService.getInstance() != null) TracService.getInstance().writeCommand(tracMo, command);
                }
            }, i * COMMAND_GAP_MS);
        }
    }
}

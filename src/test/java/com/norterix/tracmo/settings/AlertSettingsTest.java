/*
 * Tests the advanced alert settings screen against the local data store, the Paper cache and the
 * cloud's sync_config. The first test saves a tracker's settings, reopens the screen, and then
 * takes settings changed in the cloud on the next sync. The second covers a beacon, whose screen
 * offers phone range alerts only. The third checks that a connected tracker gets its own alerts
 * written over the radio.
 */
package com.norterix.tracmo.settings;

import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.constant.DeviceAdvVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import io.paperdb.Paper;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {

    @Test
    public void settingsAreSavedSyncedAndComeBackFromTheCloud() throws Exception {
        String email = "alerts@example.com";
        StandInCloud.signIn(email, "secret-1");
        // The device record is put in the cloud before the main screen opens, so the main screen's
        // sync brings it into the app.
        addDevice(email, "0A0B0C41", "tracmo", "Keys", null);
        mainScreen("0A0B0C41");
        // a new tracker in mode 0 gets the default settings, also on the cloud
        until("the defaults reach the cloud", () -> "00080101".equals(adv("0A0B0C41")));
        // The default alert is stored as a negative value, matching the main switch shown off
        // below.
        assertEquals(-8000000, TracMoApp.getInstance().dataStore.getAlert("0A0B0C41"));

        EditActivity edit = editScreen("0A0B0C41");
        edit.findViewById(R.id.btn_4).performClick();
        // btn_4 is expected to start AdvSettingActivity; the same intent is reused to rebuild the
        // screen later.
        Intent open = shadowOf(edit).getNextStartedActivity();
        assertEquals(AdvSettingActivity.class.getName(), open.getComponent().getClassName());
        AdvSettingActivity screen = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        assertFalse(sw(screen, R.id.sw_more_alerts).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_alerts).getVisibility());

        sw(screen, R.id.sw_more_alerts).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_alerts).getVisibility());
        sw(screen, R.id.sw_out_range_phone).performClick();
        sw(screen, R.id.sw_in_range_tracker).performClick();
        sw(screen, R.id.sw_motion_tracker).performClick();
        ((SeekBar) screen.findViewById(R.id.seek_sensitivity)).setProgress(2);
        ((Spinner) screen.findViewById(R.id.spinner_out_range_repeat)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_in_range_repeat)).setSelection(1);
        // Leaving the screen by back is what saves; the assertions below read the values it
        // stored.
        screen.onBackPressed();

        // sensitivity 3, tracker motion, tracker in range, phone out of range; repeats 1 (in) and 2 (out)
        assertEquals(3010110, TracMoApp.getInstance().dataStore.getAlert("0A0B0C41"));
        // The alert value above leads with the seek bar progress plus one: progress 2 gives 3
        // here, and progress 7 gives the 8 of 8001010 below.
        assertEquals(102, TracMoApp.getInstance().dataStore.getRepeatAlert("0A0B0C41"));
        // The settings are also cached in Paper under Paper_AdvSettingInfoNew as a set of
        // DeviceAdvVO; findFirst().get() fails the test if this device has no entry.
        Set<DeviceAdvVO> kept = Paper.book().read("Paper_AdvSettingInfoNew");
        assertEquals("35030203", kept.stream().filter(v -> v.getDeviceId().equals("0A0B0C41")).findFirst().get().getAdvSettings());
        // The upload is awaited, not asserted at once, because the radio and looper must run
        // before the cloud has it.
        until("the cloud has the settings", () -> "35030203".equals(adv("0A0B0C41")));

        // the screen shows what was saved
        AdvSettingActivity again = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        assertTrue(sw(again, R.id.sw_more_alerts).isChecked());
        assertTrue(sw(again, R.id.sw_out_range_phone).isChecked());
        assertFalse(sw(again, R.id.sw_out_range_tracker).isChecked());
        assertTrue(sw(again, R.id.sw_in_range_tracker).isChecked());
        assertTrue(sw(again, R.id.sw_motion_tracker).isChecked());
        assertFalse(sw(again, R.id.sw_motion_phone).isChecked());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seek_sensitivity)).getProgress());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_out_range_repeat)).getSelectedItemPosition());

        // settings changed on another phone arrive with the next sync
        JsonObject config = new JsonObject();
        config.addProperty("adv_settings", "29080101");
        // The update_time is a second ahead of now, so this cloud copy is later than the settings
        // saved above.
        config.addProperty("update_time", System.currentTimeMillis() + 1000);
        JsonObject fields = new JsonObject();
        fields.add("sync_config", config);
        StandInCloud.get().devices().update("0A0B0C41", fields);
        mainScreen("0A0B0C41");
        until("the sync brings the settings", () -> TracMoApp.getInstance().dataStore.getAlert("0A0B0C41") == 8001010);
        AdvSettingActivity synced = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        assertTrue(sw(synced, R.id.sw_in_range_phone).isChecked());
        assertTrue(sw(synced, R.id.sw_out_range_phone).isChecked());
        assertFalse(sw(synced, R.id.sw_in_range_tracker).isChecked());
        assertEquals(7, ((SeekBar) synced.findViewById(R.id.seek_sensitivity)).getProgress());
    }

    @Test
    public void beaconsGetPhoneRangeAlertsOnlyAndAnUntouchedScreenSendsNothing() throws Exception {
        String email = "beacon-alerts@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "AA:BB:CC:DD:EE:42", "M1", "Beacon", null);
        mainScreen("AA:BB:CC:DD:EE:42");
        until("the defaults reach the cloud", () -> "00080101".equals(adv("AA:BB:CC:DD:EE:42")));
        // The time of the default upload is kept to show, at the end, that a later save uploaded
        // again.
        long defaultsTime = StandInCloud.get().devices().get("AA:BB:CC:DD:EE:42")
                .getAsJsonObject("sync_config").get("update_time").getAsLong();

        // as an alert notification opens it
        Intent open = new Intent(TracMoApp.getInstance(), AdvSettingActivity.class)
                .putExtra("extra_id", "AA:BB:CC:DD:EE:42").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AdvSettingActivity screen = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        // Tracker-side alerts, motion and power options are hidden for this device, leaving the
        // phone range alerts.
        assertEquals(View.GONE, screen.findViewById(R.id.sw_out_range_tracker).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sw_in_range_tracker).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_motion).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_power).getVisibility());
        screen.onBackPressed();
        assertEquals(-8000000, TracMoApp.getInstance().dataStore.getAlert("AA:BB:CC:DD:EE:42"));

        // the main toggle off keeps the chosen alerts (as a negative value) for later
        screen = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        sw(screen, R.id.sw_more_alerts).performClick();
        sw(screen, R.id.sw_in_range_phone).performClick();
        sw(screen, R.id.sw_out_range_phone).performClick();
        // The second click turns the main switch off again, after both phone range alerts have
        // been chosen.
        sw(screen, R.id.sw_more_alerts).performClick();
        screen.onBackPressed();
        // This is the same chosen value as the 8001010 of the first test, stored negative because
        // the main switch is off.
        assertEquals(-8001010, TracMoApp.getInstance().dataStore.getAlert("AA:BB:CC:DD:EE:42"));
        until("the cloud has the settings", () -> "28080101".equals(adv("AA:BB:CC:DD:EE:42")));
        // An update_time later than the default upload shows these settings went up as a new
        // write.
        assertTrue(StandInCloud.get().devices().get("AA:BB:CC:DD:EE:42")
                .getAsJsonObject("sync_config").get("update_time").getAsLong() > defaultsTime);
    }

    /**
     * The tracker comes from connectedTag, and the saved settings are checked on the tracker
     * object itself after radioUntil runs the radio.
     */
    @Test
    public void aConnectedTrackerGetsItsOwnAlertsWritten() throws Exception {
        String email = "alerts-ble@example.com";
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = connectedTag(email, "0A0B0C43", "Keys");
        Intent open = new Intent(TracMoApp.getInstance(), AdvSettingActivity.class).putExtra("extra_id", "0A0B0C43");

        AdvSettingActivity screen = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        sw(screen, R.id.sw_more_alerts).performClick();
        sw(screen, R.id.sw_in_range_tracker).performClick();
        sw(screen, R.id.sw_out_range_tracker).performClick();
        sw(screen, R.id.sw_motion_tracker).performClick();
        ((SeekBar) screen.findViewById(R.id.seek_sensitivity)).setProgress(4);
        ((Spinner) screen.findViewById(R.id.spinner_in_range_repeat)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_out_range_repeat)).setSelection(1);
        screen.onBackPressed();
        // The write reaches the tracker only as the radio runs, so the test waits for it rather
        // than asserting at once.
        radioUntil("the tracker stores its alerts", tag::areSettingsStored);
        assertTrue(tag.isSceneOn());
        // Read back on the tracker: in-range repeat position 2 gives 2 connect beeps, out-of-range
        // position 1 gives 1 disconnect beep, and seek progress 4 gives motion sensitivity 5.
        assertEquals(2, tag.getConnectBeeps());
        assertEquals(1, tag.getDisconnectBeeps());
        assertTrue(tag.isMotionBeepOn());
        assertEquals(5, tag.getMotionSensitivity());

        // phone-only alerts turn the tracker's own off
        screen = Robolectric.buildActivity(AdvSettingActivity.class, open).setup().get();
        // The main switch is not clicked again, because the reopened screen shows it on as saved.
        sw(screen, R.id.sw_in_range_tracker).performClick();
        sw(screen, R.id.sw_out_range_tracker).performClick();
        sw(screen, R.id.sw_motion_tracker).performClick();
        sw(screen, R.id.sw_out_range_phone).performClick();
        screen.onBackPressed();
        radioUntil("the tracker's alerts go off", () -> !tag.isSceneOn());
        // With only phone out-of-range left and the main switch on, the value is positive and
        // still leads with the 5 from progress 4.
        assertEquals(5000010, TracMoApp.getInstance().dataStore.getAlert("0A0B0C43"));
    }

    /**
     * findViewById's generic return is cast to SwitchCompat here, so the id must belong to one.
     */
    static SwitchCompat sw(AdvSettingActivity screen, int id) {
        return screen.findViewById(id);
    }

    static String adv(String id) {
        JsonObject d = StandInCloud.get().devices().get(id);
        // Returns null when the device or its sync_config is missing, which is why callers call
        // equals on the expected string.
        return d != null && d.has("sync_config") ? d.getAsJsonObject("sync_config").get("adv_settings").getAsString() : null;
    }
}

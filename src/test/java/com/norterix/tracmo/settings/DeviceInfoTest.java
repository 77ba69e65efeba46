/*
 * Tests the device info screen, G3InfoActivity. The first test fills it from cloud battery and
 * firmware data and an activation time put in the data store. It then reports a problem, which
 * opens a mail chooser and sends a cloud report, and checks the log upload. The second shows the
 * fallbacks when the cloud has no battery or firmware, and the third reads a connected tracker and
 * uploads its battery.
 */
package com.norterix.tracmo.settings;

import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.Reports;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.G3InfoActivity;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void infoComesFromTheCloudAndAProblemIsReportedByMail() throws Exception {
        String email = "info@example.com";
        StandInCloud.signIn(email, "secret-1");
        // Battery capacity and its time are given as strings, while firmware update_time is a
        // number.
        JsonObject extra = new JsonObject();
        JsonObject battery = new JsonObject();
        battery.addProperty("capacity", "60");
        battery.addProperty("update_time", String.valueOf(System.currentTimeMillis()));
        extra.add("battery", battery);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", "3.08.01");
        firmware.addProperty("update_time", System.currentTimeMillis());
        extra.add("firmware", firmware);
        addDevice(email, "0A0B0C51", "tracmo", "Keys", extra);
        mainScreen("0A0B0C51");
        long activated = 1700000000000L;  // as the device screen stores it from the cloud's detail
        // The value goes into the activated_at column and is expected back in etInfo2 through
        // TracMoUtils.formatDateTime.
        TracMoApp.getInstance().dataStore.updateTrackerColumn(2, "0A0B0C51", "activated_at", String.valueOf(activated));

        EditActivity edit = editScreen("0A0B0C51");
        edit.findViewById(R.id.btn_5).performClick();
        // btn_5 on the edit screen must start G3InfoActivity, and its intent is then used to build
        // the screen.
        Intent open = shadowOf(edit).getNextStartedActivity();
        assertEquals(G3InfoActivity.class.getName(), open.getComponent().getClassName());
        G3InfoActivity info = Robolectric.buildActivity(G3InfoActivity.class, open).setup().get();
        assertEquals("C0:FF:EE:00:00:51", text(info, R.id.etInfo1));
        assertEquals(TracMoUtils.formatDateTime(activated), text(info, R.id.etInfo2));
        assertEquals("3.08.01", text(info, R.id.etInfo3));
        // A cloud capacity of 60 shows as plenty_battery; the second test shows a stored 20 as
        // low_battery and the third a read 42 as half_battery.
        assertEquals(info.getString(R.string.plenty_battery), text(info, R.id.etInfo4));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btCheckUpdate).getVisibility());

        // The report count is taken first, so the wait below needs exactly one more whatever the
        // account already had.
        int uploads = StandInCloud.get().deviceSettings().reports(email).size();
        info.findViewById(R.id.btnReportProblem).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(info.getString(R.string.info_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Account: " + email + "\n"));
        assertTrue(body, body.contains("Serial number: C0:FF:EE:00:00:51\n"));
        assertTrue(body, body.contains("Firmware version: 3.08.01\n"));
        until("the report reaches the cloud", () -> StandInCloud.get().deviceSettings().reports(email).size() == uploads + 1);

        // a full buffer of logs goes up; one added while it is on its way stays for the next upload
        Reports.getInstance().clear();
        // The loop runs 101 times, i from 0 to 100 inclusive, so with the off report the buffer
        // would hold 102 entries if no upload had taken any.
        for (int i = 0; i <= 100; i++) ReportManager.reportScene("on");
        ReportManager.reportScene("off");
        // Fewer than 102 entries means an answered upload has removed reports, and exactly 1 must
        // remain.
        until("the upload is answered", () -> Reports.getInstance().size() < 102);
        assertEquals(1, Reports.getInstance().size());
    }

    @Test
    public void withoutACloudBatteryTheStoredOneShowsAndWithoutAnyNothingDoes() throws Exception {
        String email = "info-db@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C52", "tracmo", "Keys", null);
        mainScreen("0A0B0C52");
        Intent open = new Intent(TracMoApp.getInstance(), G3InfoActivity.class).putExtra("extra_id", "0A0B0C52");

        G3InfoActivity info = Robolectric.buildActivity(G3InfoActivity.class, open).setup().get();
        // With no activated_at stored, etInfo2 shows the now string; this device was added with no
        // extra fields, so the firmware and battery fields are hidden.
        assertEquals(info.getString(R.string.now), text(info, R.id.etInfo2));
        assertEquals(View.GONE, info.findViewById(R.id.etInfo3).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.etInfo4).getVisibility());

        // After a battery of 20 is stored locally, a rebuilt screen shows etInfo4 from it.
        TracMoApp.getInstance().dataStore.updateBattery("0A0B0C52", 20, 0);  // as the service stores a read
        info = Robolectric.buildActivity(G3InfoActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.etInfo4).getVisibility());
        assertEquals(info.getString(R.string.low_battery), text(info, R.id.etInfo4));
    }

    @Test
    public void aConnectedTrackerIsReadAndItsBatteryUploaded() throws Exception {
        String email = "info-ble@example.com";
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = connectedTag(email, "0A0B0C53", "Keys");
        // These values are set on the tracker before the screen opens, so the screen has to read
        // them over the radio.
        tag.setFirmwareVersion("3.08.07");
        tag.setBattery(42);

        Intent open = new Intent(TracMoApp.getInstance(), G3InfoActivity.class).putExtra("extra_id", "0A0B0C53");
        G3InfoActivity info = Robolectric.buildActivity(G3InfoActivity.class, open).setup().get();
        // The firmware field is filled only after the read completes, so its non-empty text is the
        // signal to go on.
        radioUntil("the tracker is read", () -> text(info, R.id.etInfo3).length() > 0);
        assertEquals("3.08.07", text(info, R.id.etInfo3));
        assertEquals(tag.getMacAddress(), text(info, R.id.etInfo1));
        assertEquals(info.getString(R.string.half_battery), text(info, R.id.etInfo4));
        // The read values are also saved in the data store.
        assertEquals(42, TracMoApp.getInstance().dataStore.getBattery("0A0B0C53"));
        assertEquals("3.08.07", TracMoApp.getInstance().dataStore.getFirmware("0A0B0C53").getVersion());
        // The battery upload is checked with its own wait while the radio runs.
        radioUntil("the battery reaches the cloud", () -> cloudDevice("0A0B0C53").has("battery")
                && cloudDevice("0A0B0C53").getAsJsonObject("battery").get("capacity").getAsInt() == 42);
    }

    /**
     * Casts the view to EditText, so the id must belong to one.
     */
    static String text(G3InfoActivity info, int id) {
        return ((EditText) info.findViewById(id)).getText().toString();
    }
}

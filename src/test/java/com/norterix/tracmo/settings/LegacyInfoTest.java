package com.norterix.tracmo.settings;

import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.ListActivity;
import com.norterix.tracmo.bluetooth.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class LegacyInfoTest {

    @Test
    public void storedInfoIsListedForADayAndAProblemIsReportedByMail() throws Exception {
        String email = "legacy@example.com";
        StandInCloud.signIn(email, "secret-1");
        JsonObject extra = new JsonObject();
        JsonObject battery = new JsonObject();
        battery.addProperty("capacity", "70");
        // The battery time is stored as a string of now, which row 1 shows as the "now" text; the
        // firmware time is a number an hour back, inside the day.
        battery.addProperty("update_time", String.valueOf(System.currentTimeMillis()));
        extra.add("battery", battery);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", "3.06.30.0100");
        firmware.addProperty("update_time", System.currentTimeMillis() - 3600_000L);
        extra.add("firmware", firmware);
        addDevice(email, "0A0B0C61", "tracmo", "Keys", extra);
        mainScreen("0A0B0C61");
        // a new device's firmware is stored from the next sync on (the row exists then)
        mainScreen("0A0B0C61");
        // The firmware is read back through getFirmware, so the list below has it to show.
        until("the firmware is stored", () -> TracMoApp.getInstance().dataStore.getFirmware("0A0B0C61") != null);

        ListActivity list = Robolectric.buildActivity(ListActivity.class, info("0A0B0C61")).setup().get();
        assertEquals(list.getString(R.string.edit_info), ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
        ListView rows = list.findViewById(R.id.list1);
        // Four rows come from stored data alone: MAC, time, firmware and battery.
        assertEquals(4, rows.getAdapter().getCount());
        // The MAC comes from addDevice: "C0:FF:EE:00:00:" plus the last two characters of
        // 0A0B0C61, giving C0:FF:EE:00:00:61.
        assertEquals("C0:FF:EE:00:00:61", value(rows, 0));
        assertEquals(list.getString(R.string.now), value(rows, 1));
        assertEquals("3.06.30.0100", value(rows, 2));
        View batteryRow = rows.getAdapter().getView(3, null, rows);
        assertEquals(View.VISIBLE, batteryRow.findViewById(R.id.battery_img).getVisibility());
        // Battery row text is the stored capacity 70 with a percent sign, next to a visible
        // battery icon.
        assertEquals("70%", ((TextView) batteryRow.findViewById(R.id.txt_info)).getText().toString());

        list.findViewById(R.id.btn_save).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The chooser wraps the mail intent under EXTRA_INTENT, and the body is read from that
        // inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Serial number: C0:FF:EE:00:00:61\n"));
        assertTrue(body, body.contains("Firmware version: 3.06.30.0100\n"));
        until("the report reaches the cloud", () -> !StandInCloud.get().deviceSettings().reports(email).isEmpty());
    }

    @Test
    public void aConnectedOldTrackerIsAskedAndOffersTheLegacyUpdate() throws Exception {
        StandInTracker tag = oldTag("legacy-ble@example.com", "0A0B0C62", 60);

        // the tracker answers once the screen is up (holding it stands for the radio's round trip)
        ListActivity list;
        synchronized (tag) {
            list = Robolectric.buildActivity(ListActivity.class, info("0A0B0C62")).setup().get();
        }
        ListView rows = list.findViewById(R.id.list1);
        // radioUntil steps the radio and the looper; the tracker's answer adds the fifth row and
        // shows the update button.
        radioUntil("the tracker answers", () -> rows.getAdapter().getCount() == 5
                && list.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE);
        // The row shows the tracker's own MAC, since connectedTag passes it in extra and that
        // replaces the derived C0:FF:EE address.
        assertEquals(tag.getMacAddress(), value(rows, 0));
        assertEquals("3.06.30.0100", value(rows, 2));
        assertEquals("60%", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.txt_info)).getText().toString());
        assertEquals(list.getString(R.string.info_bt5_long_range), ((TextView) rows.getAdapter().getView(4, null, rows)
                .findViewById(R.id.txt_item)).getText().toString());
        // Long range reads enabled because oldTag turned it on.
        assertEquals(list.getString(R.string.enabled), value(rows, 4));
        assertEquals(View.GONE, list.findViewById(R.id.animation_view).getVisibility());

        list.findViewById(R.id.btn_update).performClick();
        confirmDialog();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services started earlier sit in the same queue, so they are skipped until the
        // UpgradeService intent.
        while (service != null && !UpgradeService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("0A0B0C62", service.getStringExtra("extra_id"));
        // The battery level the tracker reported, 60, is kept in the local store.
        assertEquals(60, TracMoApp.getInstance().dataStore.getBattery("0A0B0C62"));
    }

    @Test
    public void atAQuarterBatteryTheLegacyUpdateIsWithheldWithALowBatteryNotice() throws Exception {
        StandInTracker tag = oldTag("legacy-low@example.com", "0A0B0C63", 25);

        ActivityController<ListActivity> screen;
        synchronized (tag) {
            // The controller is kept so the screen can be paused, stopped and destroyed at the
            // end.
            screen = Robolectric.buildActivity(ListActivity.class, info("0A0B0C63")).setup();
        }
        ListActivity list = screen.get();
        ListView rows = list.findViewById(R.id.list1);
        // The wait also requires the 25% text, so the checks below see the tracker's answer, not
        // stored data.
        radioUntil("the tracker answers", () -> rows.getAdapter().getCount() == 5 && value(rows, 3).equals("25%"));
        // At 25, unlike 60 in the test above, the update button stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.btn_update).getVisibility());
        assertEquals(String.format(list.getString(R.string.notify_low_battery), list.getString(R.string.app_name)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        screen.pause().stop().destroy();
    }

    /** A connected tracker of a new account on old firmware with long range on, at the given battery level. */
    private static StandInTracker oldTag(String email, String id, int battery) throws Exception {
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = connectedTag(email, id, "Keys");
        tag.setFirmwareVersion("3.06.30.0100");
        tag.setBattery(battery);
        tag.setLongRange(true);
        return tag;
    }

    /** ListActivity's device information mode, as a caller would open it. */
    static Intent info(String id) {
        // extra 2 with the device id in extra_string selects the information rows; EditDeviceTest
        // opens ListActivity's category list with a category key in extra_string instead.
        return new Intent(TracMoApp.getInstance(), ListActivity.class).putExtra("extra", 2).putExtra("extra_string", id);
    }

    static String value(ListView rows, int position) {
        // A fresh row view is built on each call, so it reflects the adapter's current data.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.txt_info)).getText().toString();
    }
}

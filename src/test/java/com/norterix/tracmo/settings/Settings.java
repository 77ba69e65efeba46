package com.norterix.tracmo.settings;

import static com.norterix.tracmo.Grid.position;
import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

/** Steps the settings tests share: an account with devices on the stand-in, the main grid, the edit screen. */
final class Settings {

    private Settings() {
    }

    /** Runs the main looper until the condition holds (cloud answers arrive on it); fails after 30 s. */
    static void until(String what, BooleanSupplier condition) {
        Waits.until(what, 30, condition);
    }

    /** A device of the account on the stand-in; tags ("tracmo") get a MAC, mode 0 and the given extra fields. */
    static JsonObject addDevice(String email, String id, String appName, String name, JsonObject extra) {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", appName);
        fields.addProperty("name", name);
        if (appName.equals("tracmo") || appName.equals("M1")) fields.addProperty("mac_address", "C0:FF:EE:00:00:" + id.substring(id.length() - 2));
        if (appName.equals("tracmo")) fields.addProperty("device_mode", 0);
        if (extra != null) extra.entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
        return StandInCloud.get().devices().addDevice(email, fields);
    }

    /** The main screen, synced with the stand-in until it shows the device. */
    static MainActivity mainScreen(String deviceId) {
        Robolectric.buildService(TracService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("the grid shows " + deviceId, () -> position(deviceId) >= 0);
        return main;
    }

    /**
     * A tracker of the account near the phone (the stand-in), the main screen synced with it and
     * the service it starts connected to it.
     */
    static StandInTracker connectedTag(String email, String id, String name) {
        StandInTracker tracker = StandInBle.install().addTracker(id);
        JsonObject extra = new JsonObject();
        extra.addProperty("mac_address", tracker.getMacAddress());
        addDevice(email, id, "tracmo", name, extra);
        // the service runs before the main screen's sync is stored (the sync registers the tracker with it)
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        radioUntil("the grid shows " + id, () -> position(id) >= 0);
        radioUntil("the service connects", () -> tracker.isConnected() && tracMo(id) != null && tracMo(id).getStatus() == 1);
        return tracker;
    }

    static TracMo tracMo(String id) {
        return TracManager.getInstance().getByMajorMinor(id);
    }

    /** Runs the stand-in radio and the main looper (50 ms of its clock a round) until the condition holds; fails after 30 s. */
    static void radioUntil(String what, BooleanSupplier condition) {
        Waits.radioUntil(what, 30, condition);
    }

    static TObject tile(String deviceId) {
        int p = position(deviceId);
        return p < 0 ? null : (TObject) TracMoApp.gridAdapter.getItem(p);
    }

    /** The edit screen as the device screen's edit menu opens it (MapPathActivity.openEditActivity). */
    static EditActivity editScreen(String deviceId) {
        Intent intent = new Intent(TracMoApp.getInstance(), EditActivity.class);
        intent.putExtra("extra", 1);
        intent.putExtra("position", position(deviceId));
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    /** The stand-in's copy of the device (null once it is gone). */
    static JsonObject cloudDevice(String id) {
        return StandInCloud.get().devices().get(id);
    }

    /** Forgets the activities started so far (Robolectric keeps one list for the whole app). */
    static void forgetStarted(android.app.Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** Taps the positive button of the MessageDialog on top. */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the action sheet on top. */
    static void pickSheetItem(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvContent);
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

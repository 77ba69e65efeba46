package com.norterix.tracmo.apps;

import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;


import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

/** Steps the apps tests share: a signed-in account, the main screen, waiting on the looper and the radio. */
final class Apps {
    private static final AtomicInteger counter = new AtomicInteger();

    private Apps() {
    }

    /** Signs in a fresh account on the stand-in and returns its e-mail. */
    static String signIn() throws Exception {
        String email = "apps" + counter.incrementAndGet() + "-" + System.nanoTime() + "@apps.test";
        StandInCloud.signIn(email, "secret-1");
        return email;
    }

    /** The main screen as after sign-in (it builds the grid the app screens read). */
    static ActivityController<MainActivity> mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the stand-in radio and the main looper (50 ms of its clock a round) until the condition holds; fails after 30 s. */
    static void until(String what, BooleanSupplier condition) {
        Waits.radioUntil(what, 30, condition);
    }

    /** A tracker of the account on the stand-in (with the stand-in radio's tracker's MAC when one is given). */
    static void addTag(String email, String id, StandInTracker tracker) {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", "tracmo");
        fields.addProperty("name", "Keys");
        fields.addProperty("mac_address", tracker != null ? tracker.getMacAddress() : "C0:FF:EE:00:00:42");
        fields.addProperty("device_mode", 0);
        StandInCloud.get().devices().addDevice(email, fields);
    }

    /** The scenes screen as the main screen's scenes tile opens it. */
    static ChooseTracActivity sceneScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", "scene-mode");
        return Robolectric.buildActivity(ChooseTracActivity.class, intent).setup().get();
    }

    /** Picks a row of the action sheet on top. */
    static void pickSheetItem(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvContent);
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tracker of the account near the phone (the stand-in radio), the service and the main screen connected to it. */
    static StandInTracker connectedTag(String email, String id) {
        StandInTracker tracker = StandInBle.install().addTracker(id);
        addTag(email, id, tracker);
        // the service runs before the main screen's sync is stored (the sync registers the tracker with it)
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        until("the grid shows " + id, () -> onGrid(id));
        until("the service connects", () -> tracker.isConnected() && tracMo(id) != null && tracMo(id).getStatus() == 1);
        return tracker;
    }

    static TracMo tracMo(String id) {
        return TracManager.getInstance().getByMajorMinor(id);
    }

    static boolean onGrid(String id) {
        if (TracMoApp.gridAdapter == null) return false;
        for (Object o : TracMoApp.gridAdapter.getItems()) {
            if (((TObject) o).type == 2 && id.equals(((TObject) o).id)) return true;
        }
        return false;
    }
}

package com.norterix.tracmo.ring;

import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.content.Intent;
import android.widget.AdapterView;


import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.maps.MapsSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

/** The ring tests' shared steps: an account with a tracker, the main screen and the service connected to it. */
final class Tag {
    private static final AtomicInteger counter = new AtomicInteger();

    final String email;
    final StandInBle ble;
    final StandInTracker tracker;
    MainActivity main;
    TracService service;

    private Tag(String email, StandInBle ble, StandInTracker tracker) {
        this.email = email;
        this.ble = ble;
        this.tracker = tracker;
    }

    /** Signs in a fresh account that owns a tracker near the phone (not yet started: see {@link #start()}). */
    static Tag signedIn(String id) throws Exception {
        String email = "ring" + counter.incrementAndGet() + "-" + System.nanoTime() + "@ring.test";
        StandInCloud.signIn(email, "secret-1");
        StandInBle ble = StandInBle.install();
        StandInTracker tracker = ble.addTracker(id);
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", tracker.getId());
        fields.addProperty("app_name", "tracmo");
        fields.addProperty("name", "Keys");
        fields.addProperty("mac_address", tracker.getMacAddress());
        fields.addProperty("device_mode", 0);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", tracker.getFirmwareVersion());
        fields.add("firmware", firmware);
        StandInCloud.get().devices().addDevice(email, fields);
        return new Tag(email, ble, tracker);
    }

    /** The main screen as after sign-in (it syncs the device into the database and asks for the service), then the service it started. */
    Tag start() {
        // the welcome screen starts the service before the main screen syncs the account's devices into it
        service = Robolectric.buildService(TracService.class).create().startCommand(0, 1).get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("the device is synced", () -> G3UtilsKt.findMainInfo(tracker.getId()) != null);
        return this;
    }

    /** Starts and waits until the service has connected to the tracker. */
    Tag connected() {
        start();
        until("the service connects", () -> tracker.isConnected() && tracMo() != null && tracMo().getStatus() == 1);
        return this;
    }

    /** Taps the tracker's tile on the main screen and opens the device screen it starts. */
    MapPathActivity deviceScreen() {
        int[] position = {-1};
        until("the tile shows", () -> {
            for (int i = 0; TracMoApp.gridAdapter != null && i < TracMoApp.gridAdapter.getCount(); i++) {
                if (tracker.getId().equals(((TObject) TracMoApp.gridAdapter.getItem(i)).id)) position[0] = i;
            }
            return position[0] >= 0;
        });
        ((AdapterView<?>) main.findViewById(R.id.dynamic_grid)).performItemClick(null, position[0], position[0]);
        ActivityController<MapPathActivity> screen = Robolectric.buildActivity(MapPathActivity.class, started(MapPathActivity.class)).create();
        MapsSupport.mapReady(screen.get());
        return screen.start().resume().visible().get();
    }

    /** Waits until an activity of this class has been started (from any context) and returns its intent. */
    static Intent started(Class<?> activity) {
        Intent[] found = {null};
        until(activity.getSimpleName() + " starts", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    TracMo tracMo() {
        return TracManager.getInstance().getByMajorMinor(tracker.getId());
    }

    /** Runs the radio and the main looper (50 ms of its clock a round) until the condition holds; fails after 30 s. */
    static void until(String what, BooleanSupplier condition) {
        Waits.radioUntil(what, 30, condition);
    }
}

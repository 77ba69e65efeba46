package com.norterix.tracmo.maps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.G3Log;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracService;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.view.ViewGroup;

/** Steps the map tests share: devices on the stand-in, locations sent by the app, the main grid. */
final class MapsSupport {

    private MapsSupport() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's TracService, started as MainActivity starts it (Robolectric only records the start). */
    static TracService startService() {
        if (!WorkManager.isInitialized()) {
            // The app's manifest leaves WorkManager to start on first use, which Robolectric doesn't do.
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        if (TracService.getInstance() == null) {
            Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        }
        return TracService.getInstance();
    }

    /** A device of the account on the stand-in, with a photo the stand-in serves. */
    static JsonObject addDevice(String email, String id, String appName, String name, int mode) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", appName);
        fields.addProperty("name", name);
        fields.addProperty("photo", StandInCloud.get().putFile(png.toByteArray(), "image/png", "png"));
        if (appName.equals("tracmo")) {
            fields.addProperty("mac_address", "C0:FF:EE:00:00:01");
            fields.addProperty("device_mode", mode);
            fields.addProperty("color_code", "#3366CC");
        }
        return StandInCloud.get().devices().addDevice(email, fields);
    }

    /** A location of the target sent through the app's own CloudClient.sendLocation; true when the cloud kept it. */
    static boolean sendLocation(String target, int reason, long time, double lat, double lng) {
        G3Log log = new G3Log(reason, target, time, 0);
        log.latitude = "" + lat;
        log.longitude = "" + lng;
        log.accuracy = 12f;
        AtomicReference<Boolean> done = new AtomicReference<>();
        TracMoApp.getInstance().cloudService.sendLocation(log, (ok, info) -> done.set(ok != null && ok));
        return Boolean.TRUE.equals(StandInCloud.await(done));
    }

    /** Taps the device's tile on the main screen and returns the intent it starts. */
    static Intent tapTile(MainActivity main, String deviceId) {
        until(() -> position(deviceId) >= 0);
        int position = position(deviceId);
        AdapterView<?> grid = main.findViewById(R.id.dynamic_grid);
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("the tile started nothing", intent);
        return intent;
    }

    static int position(String deviceId) {
        if (TracMoApp.gridAdapter == null) return -1;
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject item = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (deviceId.equals(item.id)) return i;
        }
        return -1;
    }

    /** The screen's map is ready: a recording GoogleMap, as MapView.getMapAsync would hand it over. */
    static FakeMap mapReady(Activity activity) {
        FakeMap map = new FakeMap(activity);
        FakeMap.attachControls((ViewGroup) activity.findViewById(R.id.map));
        ((OnMapReadyCallback) activity).onMapReady(map.map);
        return map;
    }
}

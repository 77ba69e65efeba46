package com.norterix.tracmo.maps;

import static com.norterix.tracmo.Grid.position;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;


import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norterix.tracmo.Object.G3Log;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import standin.cloud.CloudServer;
import standin.cloud.Locations;
import standin.devices.StandInBle;

/** Steps the map tests share: devices on the stand-in, locations sent by the app, the main grid. */
public final class MapsSupport {

    private MapsSupport() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    static void until(BooleanSupplier condition) {
        until(condition, 5000);
    }

    /** As until, giving up after about that many milliseconds. */
    static void until(BooleanSupplier condition, long millis) {
        for (long i = 0; i < millis / 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's TracService, started as MainActivity starts it (Robolectric only records the start),
     * over the stand-in Bluetooth stack: no tracker is near the phone, so connections to the account's
     * trackers fail as they do out of range.
     */
    static TracService startService() {
        StandInBle.install();
        // The static instance may still be an earlier test's service, of an earlier application.
        if (TracService.getInstance() == null || TracService.getInstance().getApplication() != RuntimeEnvironment.getApplication()) {
            Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        }
        return TracService.getInstance();
    }

    /** A PNG picture of that size. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** A device of the account on the stand-in, with a photo the stand-in serves. */
    static JsonObject addDevice(String email, String id, String appName, String name, int mode) throws Exception {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", appName);
        fields.addProperty("name", name);
        fields.addProperty("photo", StandInCloud.get().putFile(png(8, 8), "image/png", "png"));
        if (appName.equals("tracmo")) {
            fields.addProperty("mac_address", "C0:FF:EE:" + id.substring(2, 4) + ":" + id.substring(4, 6) + ":" + id.substring(6, 8));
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

    /**
     * A location sent by another phone or a Station, as its app sends it (reason_string made with
     * the key the stand-in shares); true when the cloud kept it.
     */
    static boolean postLocation(String sender, String target, int reason, long time, double lat, double lng,
                                JsonObject reasonData, String pushTo) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("sender_device_id", sender);
        body.addProperty("target_device_id", target);
        body.addProperty("reason_code", reason);
        body.addProperty("scaned_at", time);
        body.addProperty("gps_latitude", "" + lat);
        body.addProperty("gps_longitude", "" + lng);
        body.addProperty("gps_accuracy", 10);
        body.add("reason_data", reasonData == null ? new JsonObject() : reasonData);
        if (pushTo != null) body.addProperty("push_to", pushTo);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Locations.KEY, "AES"));
        String plain = time + ":" + target + ":" + reason + ":x7Q";
        body.addProperty("reason_string", HexFormat.of().withUpperCase().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(StandInCloud.get().baseUrl() + CloudServer.SITE + "/location"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(answer.body()).getAsJsonObject().get("result").getAsBoolean();
    }

    /** reason_data naming the phone that saw the device. */
    static JsonObject seenBy(String phoneName) {
        JsonObject data = new JsonObject();
        data.addProperty("phone_name", phoneName);
        return data;
    }

    /** Hands the pushes the stand-in holds for a phone to the app, as FCM would; returns how many. */
    static int deliverPushes(String phoneId) {
        List<Locations.Push> pushes = StandInCloud.get().locations().takePushes(phoneId);
        for (Locations.Push push : pushes) {
            RemoteMessage.Builder message = new RemoteMessage.Builder("cloud");
            push.data().entrySet().forEach(e -> message.addData(e.getKey(), e.getValue().getAsString()));
            FirebaseMessaging.getInstance().deliver(message.build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return pushes.size();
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

    /** Taps a shortcut tile of the main screen (0 add, 1 map view, 3 notifications ...) and returns the intent it starts. */
    static Intent tapShortcut(MainActivity main, int btnCode) {
        until(() -> TracMoApp.gridAdapter != null && TracMoApp.gridAdapter.getCount() > 0);
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject item = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (item.type == 0 && item.btnCode == btnCode) {
                ((AdapterView<?>) main.findViewById(R.id.dynamic_grid)).performItemClick(null, i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no shortcut " + btnCode + " on the main screen");
    }

    /** The screen's map is ready: a recording GoogleMap, as MapView.getMapAsync would hand it over. */
    public static FakeMap mapReady(Activity activity) {
        FakeMap map = new FakeMap(activity);
        FakeMap.attachControls((ViewGroup) activity.findViewById(R.id.map));
        ((OnMapReadyCallback) activity).onMapReady(map.map);
        return map;
    }
}

package com.norterix.tracmo.firmware;

import static com.norterix.tracmo.Grid.position;
import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.AdapterView;


import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApplication;
import com.norterix.tracmo.activity.MainActivity;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

/** The firmware tests' shared steps: an account, its trackers on the stand-in, the main screen. */
final class Fw {
    private static final AtomicInteger counter = new AtomicInteger();

    private Fw() {
    }

    /** Signs in a fresh account and returns its e-mail. */
    static String signedIn() throws Exception {
        String email = "fw" + counter.incrementAndGet() + "-" + System.nanoTime() + "@fw.test";
        StandInCloud.signIn(email, "secret-1");
        return email;
    }

    /** A tracker of the account on the stand-in cloud in that mode, on firmware version, the cloud knowing of newVersion. */
    static void addTracker(String email, String id, String mac, int mode, String version, String newVersion) {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", "tracmo");
        fields.addProperty("name", "Keys");
        fields.addProperty("mac_address", mac);
        fields.addProperty("device_mode", mode);
        fields.addProperty("color_code", "g3");
        JsonObject fw = new JsonObject();
        fw.addProperty("version", version);
        fw.addProperty("new_version", newVersion);
        fw.addProperty("image_url", "");
        fields.add("firmware", fw);
        StandInCloud.get().devices().addDevice(email, fields);
    }

    /** The service and the main screen as after sign-in, synced until the grid shows the device. */
    static MainActivity mainScreen(String deviceId) {
        if (!(TracMoApplication.rxBleClient instanceof StandInBle)) StandInBle.install();
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until("the grid shows " + deviceId, () -> position(deviceId) >= 0);
        return main;
    }

    /** Taps the device's tile on the main screen and returns the intent it starts. */
    static Intent tapTile(MainActivity main, String deviceId) {
        forgetStarted(main);
        int position = position(deviceId);
        ((AdapterView<?>) main.findViewById(R.id.dynamic_grid)).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Forgets the activities started so far (Robolectric keeps one list for the whole app). */
    static void forgetStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /**
     * A tracker of the account near the phone (the stand-in) on that firmware, the cloud knowing
     * the same, the main screen synced with it and the service it starts connected to it.
     */
    static StandInTracker connectedTag(String email, String id, String version) {
        StandInTracker tracker = StandInBle.install().addTracker(id);
        tracker.setFirmwareVersion(version);
        addTracker(email, id, tracker.getMacAddress(), 0, version, version);
        mainScreen(id);
        until("the service connects", () -> tracker.isConnected() && TracManager.getInstance().getByMajorMinor(id) != null
                && TracManager.getInstance().getByMajorMinor(id).getStatus() == 1);
        return tracker;
    }

    /** A firmware image of that version: a 16-byte header (bytes 6-7: its length in 4-byte words), then the version text, 16-byte blocks. */
    static byte[] image(String version) {
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[16 + (text.length / 16 + 1) * 16];
        image[0] = 0x01;
        image[6] = (byte) (image.length / 4);
        System.arraycopy(text, 0, image, 16, text.length);
        return image;
    }

    /**
     * The screen created with the intent and shown with its animations on, frames coming as the
     * looper's clock moves, as on a phone (as the pairing tests show their screens).
     */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The downloader's service bound in this process (Robolectric binds no service by itself). */
    static void serveDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        FileDownloader.setup(context);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, FileDownloadService.SeparateProcessService.class), binder);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, FileDownloadService.SharedMainProcessService.class), binder);
    }

    /** Runs the stand-in radio and the main looper (50 ms of its clock a round) until the condition holds; fails after 30 s. */
    static void until(String what, BooleanSupplier condition) {
        until(what, 30, condition);
    }

    /** As until, failing after that many seconds (the app's own timers run on the wall clock). */
    static void until(String what, int seconds, BooleanSupplier condition) {
        Waits.radioUntil(what, seconds, condition);
    }
}

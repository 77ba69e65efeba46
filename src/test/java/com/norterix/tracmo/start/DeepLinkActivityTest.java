/*
 * Follows the confirmation link from a registration mail into the app. Each test registers an
 * account on the cloud through Cloud, takes the deepLink of its last confirmation mail, resolves
 * it through the manifest to DeepLinkActivity and waits for the activity that screen starts. With
 * location permission and Bluetooth on, the link goes straight to SignUpActivity in sign-in mode,
 * and once signed in a second opening goes to MainActivity. With Bluetooth off it first passes
 * LaunchActivity's gate, which then forwards the account and the mail's token.
 */
package com.norterix.tracmo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.DeepLinkActivity;
import com.norterix.tracmo.activity.LaunchActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.SignUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The confirmation mail's link opens the app and signs the new account in. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * GPS stays on for every test, so gateOpen only has to vary the location permissions and
     * Bluetooth; idling the main looper first runs whatever the app queued on the main thread.
     */
    @Before
    public void cloud() {
        StandInCloud.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Passing false only turns Bluetooth off; it grants nothing and takes back no permission
     * already granted.
     */
    private void gateOpen(boolean open) {
        if (open) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(open);
    }

    /** The link as the mail's reader hands it to the system: resolved through the manifest. */
    private Intent view(String link) {
        // Resolving the implicit browsable intent proves the manifest routes the link to
        // DeepLinkActivity; the explicit class is set afterwards so Robolectric builds that
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent.setClassName(app, DeepLinkActivity.class.getName());
    }

    @Test
    public void theMailedLinkSignsTheNewAccountIn() throws Exception {
        String email = "linked@example.com";
        Cloud.register(email, "link-password");
        gateOpen(true);
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, view(Cloud.confirmation(email).deepLink())).setup().get();

        // Screen.nextStarted polls the main looper for up to 5 seconds and yields null if nothing
        // is started by then.
        Intent signIn = Screen.nextStarted(link);
        assertEquals(SignUpActivity.class.getName(), signIn.getComponent().getClassName());
        // Mode 2 is the same value SignUpActivityTest opens for sign-in.
        assertEquals(2, signIn.getIntExtra("extra", 0));
        assertEquals(email, signIn.getStringExtra("account"));
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signIn).setup().get();
        Intent main = Screen.nextStarted(signUp);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(email, app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("email", ""));

        // signed in now: the link goes to the main screen
        DeepLinkActivity again = Robolectric.buildActivity(DeepLinkActivity.class, view(Cloud.confirmation(email).deepLink())).setup().get();
        Intent toMain = Screen.nextStarted(again);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("link_login", toMain.getStringExtra("key_deep_link"));
    }

    @Test
    public void withBluetoothOffTheLinkPassesThroughThePermissionGate() throws Exception {
        String email = "gated@example.com";
        Cloud.register(email, "gate-password");
        gateOpen(false);
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, view(Cloud.confirmation(email).deepLink())).setup().get();

        Intent launch = Screen.nextStarted(link);
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // The gate gets window focus as LaunchActivityTest's launch() gives it; opening the gate
        // afterwards and cycling pause and resume puts the new Bluetooth and permission state in
        // place before Next is pressed, so Next is accepted.
        ActivityController<LaunchActivity> gate = Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        gate.windowFocusChanged(true);
        gateOpen(true);
        gate.pause().resume();
        gate.get().findViewById(R.id.btn_next).performClick();

        Intent signIn = Screen.nextStarted(gate.get());
        assertEquals(SignUpActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(email, signIn.getStringExtra("account"));
        // The sign-in intent carries the mail's token as its password and marks itself with
        // key_deep_link "deeplink".
        assertEquals(Cloud.confirmation(email).token(), signIn.getStringExtra("password"));
        assertTrue("deeplink".equals(signIn.getStringExtra("key_deep_link")));
    }
}

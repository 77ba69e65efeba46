/*
 * Covers LaunchActivity, the screen the package's launcher intent opens. Its permission list has a
 * Location row at position 0 and a Bluetooth row at position 1, each marked by a selected
 * img_check, and Next is refused with a caution dialog until both are satisfied. The first test
 * walks Bluetooth through the system enable prompt and location through a disclosure dialog and
 * runtime request, then reaches FrontActivity. The second stores a login first and expects
 * MainActivity in a cleared task.
 */
package com.norterix.tracmo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.FrontActivity;
import com.norterix.tracmo.activity.LaunchActivity;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's permission gate, and a stored login going straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen from the real launcher intent, so the test also checks the manifest, then
     * gives the window focus, which the gate tests do before touching the list.
     */
    private ActivityController<LaunchActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /**
     * Passes the row's current child view, as a real tap would; getChildAt counts only laid-out
     * children, so this needs the row on screen.
     */
    private static void clickRow(LaunchActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list_permission);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static boolean checked(LaunchActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list_permission);
        return list.getChildAt(row).findViewById(R.id.img_check).isSelected();
    }

    @Test
    public void nextIsRefusedUntilLocationAndBluetoothAreOn() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LaunchActivity activity = launch().get();
        // Buttons appear as "[text]" in Screen.texts, hence "[Next]".
        assertTrue(Screen.texts(activity).containsAll(java.util.List.of("Location", "Bluetooth", "[Next]")));

        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(Screen.dialogText().contains(app.getString(R.string.caution_c_permission)));
        Screen.dialog().dismiss();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Bluetooth row: the system's enable prompt, answered yes
        clickRow(activity, 1);
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // The adapter is turned on before the result is delivered, so Bluetooth already reads as
        // on when the screen handles RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(checked(activity, 1));
        // Location is still missing, so Next is refused again and shows its dialog.
        activity.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Screen.dialog().dismiss();

        // Location row: the disclosure, then the runtime permission request, granted
        clickRow(activity, 0);
        Dialog disclosure = Screen.dialog();
        assertTrue(Screen.dialogText().contains(app.getString(R.string.prominent_disclosure_location_title)));
        disclosure.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The requested permissions are read back and granted before the callback runs, so the
        // granted state agrees with the result array; that array holds two grants, one for each of
        // the two location permissions, and the request code 1 is passed directly.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(checked(activity, 0));

        activity.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrontActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aStoredLoginGoesStraightToTheMainScreen() throws Exception {
        StandInCloud.signIn("stored@example.com", "stored-password");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the whole flag word means exactly these two flags are set, no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // The launcher finishes itself after handing over, and the stored access token is still
        // present.
        assertTrue(controller.get().isFinishing());
        assertFalse(controller.get().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "").isEmpty());
    }
}

package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class PickWhatToAddTest {

    /** A tracker row checks Bluetooth, then the network; the M1 row needs a Station first. */
    @Test
    public void theRowsCheckBluetoothNetworkAndAStationFirst() throws Exception {
        StandInCloud.signIn(email("portal"), "secret-1");
        StandInBle ble = StandInBle.install();
        MainActivity main = mainScreen();
        // buttonPosition(0) finds the grid index of the add-a-device shortcut; it returns -1 when
        // there is none, so the click would miss every item.
        main.<android.widget.GridView>findViewById(R.id.dynamic_grid).performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity portal = next(main, AddPortalActivity.class);

        // With the adapter off, row 0 stops at the system's enable request instead of going on to
        // pair.
        ble.setBluetoothEnabled(false);
        tapRow(portal.findViewById(R.id.rvItems), 0);
        ShadowActivity.IntentForResult enable = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(2, enable.requestCode);
        // Clears the started-activity queue, so the later getNextStartedActivity checks see only
        // what the following taps start.
        shadowOf(portal).clearNextStartedActivities();

        ble.setBluetoothEnabled(true);
        ConnectivityManager network = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection at all.
        shadowOf(network).setActiveNetworkInfo(null);
        tapRow(portal.findViewById(R.id.rvItems), 1);
        assertEquals(portal.getString(R.string.caution_c_no_internet), dialogMessage());
        confirmDialog();
        assertNull(shadowOf(portal).getNextStartedActivity());

        // Row 3 is tapped while the network is still off, yet its message asks for a Station,
        // formatted with the product and Station names.
        tapRow(portal.findViewById(R.id.rvItems), 3);
        assertEquals(portal.getString(R.string.err_msg_require_t4, "Cubitag", "Station"), dialogMessage());
        confirmDialog();
        assertNull(shadowOf(portal).getNextStartedActivity());

        // A connected Wi-Fi network, so that row 1 now passes both the Bluetooth check and the
        // network check.
        shadowOf(network).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        tapRow(portal.findViewById(R.id.rvItems), 1);
        Intent leaf = shadowOf(portal).getNextStartedActivity();
        assertEquals(AddG3Activity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("Leaf", leaf.getStringExtra("G3Product"));
        assertEquals(3, leaf.getIntExtra("G3SelectMode", -1));
        assertTrue(leaf.getBooleanExtra("NewAddDeviceTag", false));
    }
}

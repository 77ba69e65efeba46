/*
 * Adds this phone itself as a trackable device through the add screen's phone row. After the tap,
 * the phone's identifier is registered to the account and placed first on the grid. The naming
 * step then opens for it, and its device name is sent to the cloud in a later request. Opening the
 * add screen again shows that the phone row is now hidden.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class TrackablePhoneTest {

    /** The phone row makes this phone a device of the account, first on the grid, then opens its naming step. */
    @Test
    public void thisPhoneBecomesATrackableDevice() throws Exception {
        String email = email("phone");
        StandInCloud.signIn(email, "secret-1");
        StandInBle.install();
        MainActivity main = mainScreen();
        main.<android.widget.GridView>findViewById(R.id.dynamic_grid).performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity portal = next(main, AddPortalActivity.class);
        // Row 4 is the phone row, which is also checked at the end.
        tapRow(portal.findViewById(R.id.rvItems), 4);

        // started() waits, because the naming screen opens only after the registration has gone
        // through.
        Intent naming = started(portal);
        assertEquals(EditActivity.class.getName(), naming.getComponent().getClassName());
        assertTrue(naming.getBooleanExtra("NewlyAddedPhone", false));
        assertEquals(1, naming.getIntExtra("extra", -1));
        // Position 0 matches the phone's place at the head of the grid, which is checked below.
        assertEquals(0, naming.getIntExtra("position", -1));
        String phoneId = TracMoUtils.getDeviceIdentifier();
        TObject first = (TObject) TracMoApp.gridAdapter.getItem(0);
        // Type 1 marks a device item, unlike the type 0 shortcut buttons that buttonPosition
        // searches for.
        assertEquals(1, first.type);
        assertEquals(phoneId, first.id);
        assertEquals(email, StandInCloud.get().devices().owner(phoneId));
        // The name follows registration in a separate upload, hence the wait.
        until("the phone's name is sent", () -> StandInCloud.get().devices().get(phoneId).has("name"));
        assertEquals(TracMoUtils.getDeviceName(), StandInCloud.get().devices().get(phoneId).get("name").getAsString());

        // the add screen no longer offers this phone
        main.<android.widget.GridView>findViewById(R.id.dynamic_grid).performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity again = next(main, AddPortalActivity.class);
        // The row still exists at position 4 but is hidden, so row() still finds a holder for it.
        assertEquals(View.GONE, row(again.findViewById(R.id.rvItems), 4).itemView.getVisibility());
    }
}

package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.Grid.position;
import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AddAMSActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.activity.SelectModeActivity;
import com.norterix.tracmo.constant.G3UtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class StationAssistedModeTest {

    /** A held tracker in standard mode is switched to ADA (12) with no Station saved ("enter anyway"); its map opens. */
    @Test
    public void aHeldTrackerIsSwitchedToStationAssisted() throws Exception {
        String email = email("ada");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = heldTracker(email, "0A0B0C0E");
        SelectModeActivity select = pickMode("0A0B0C0E", 1);
        confirmDialog();
        AddAMSActivity add = next(select, AddAMSActivity.class);
        // started() waits, because AddAMSActivity does not open the map at once when it is
        // created.
        Intent map = started(add);
        assertEquals(MapPathActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(position("0A0B0C0E"), map.getIntExtra("position", -2));
        // The assign is read back from the cloud rather than fixed, and the tracker must hold that
        // same value.
        int assign = StandInCloud.get().devices().get("0A0B0C0E").get("assign_parm").getAsInt();
        assertEquals(12, StandInCloud.get().devices().get("0A0B0C0E").get("device_mode").getAsInt());
        assertEquals(assign, tag.getAssign());
        // The local main info catches up after the cloud does, so the test waits for it instead of
        // asserting it.
        until("the mode is synced", () -> G3UtilsKt.findMainInfo("0A0B0C0E").getDeviceMode() == 12);
    }
}

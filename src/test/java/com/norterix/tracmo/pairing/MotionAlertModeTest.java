/*
 * Switches a held tracker to Station motion alert, mode index 2, after a confirmation dialog. It
 * checks the cloud's mode 11 and that the tracker's assign value equals the cloud's assign_parm.
 * The alert test waits until a "T4AlertAms" push for the device arrives; then the Done button
 * appears and opens the map at the device's grid position. The local mode is polled until it reads
 * 11.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.Grid.position;
import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norterix.tracmo.R;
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
public class MotionAlertModeTest {

    /** A held tracker is switched to Station motion alert (11); the alert test passes on the Station's push and its map opens. */
    @Test
    public void aHeldTrackerIsSwitchedToMotionAlertAndTested() throws Exception {
        String email = email("ams");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = heldTracker(email, "0A0B0C10");
        SelectModeActivity select = pickMode("0A0B0C10", 2);
        confirmDialog();
        AddAMSActivity add = next(select, AddAMSActivity.class);
        until("the alert test waits", () -> add.findViewById(R.id.tvAmsPreOK).getVisibility() == View.VISIBLE);
        // The cloud's assign_parm and the tracker's assign value must agree, so the Station can
        // match the tracker's reports.
        assertEquals(11, StandInCloud.get().devices().get("0A0B0C10").get("device_mode").getAsInt());
        assertEquals(StandInCloud.get().devices().get("0A0B0C10").get("assign_parm").getAsInt(), tag.getAssign());
        // Done stays hidden until the motion push arrives.
        assertEquals(View.GONE, add.findViewById(R.id.btnDone).getVisibility());

        // the Station reports the tracker's motion
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud").addData("data",
                "{\"type\":\"T4AlertAms\",\"message\":\"Moved\",\"device_id\":\"0A0B0C10\",\"report_type\":12,\"unread_count\":1}").build());
        // Only a push of type T4AlertAms carrying this device id is delivered, and that alone
        // turns Done visible.
        until("the test is passed", () -> add.findViewById(R.id.btnDone).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.btnDone).performClick();
        Intent map = started(add);
        assertEquals(MapPathActivity.class.getName(), map.getComponent().getClassName());
        // The default of -2 keeps a missing extra from matching a negative position.
        assertEquals(position("0A0B0C10"), map.getIntExtra("position", -2));
        until("the mode is synced", () -> G3UtilsKt.findMainInfo("0A0B0C10").getDeviceMode() == 11);
    }
}

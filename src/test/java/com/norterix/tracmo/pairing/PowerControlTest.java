package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class PowerControlTest {

    /** The power picked in the list goes to the held tracker with its assign; the list hands it back. */
    @Test
    public void aPickedPowerIsSetOnTheTrackerAndHandedBack() throws Exception {
        String email = email("power");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = heldTracker(email, "0A0B0C0F");
        Intent open = new Intent(TracMoApp.getInstance(), ListActivity.class).putExtra("extra", 5)
                .putExtra("extra_string", "0A0B0C0F").putExtra("key_extra_power", (byte) 5)
                .putExtra("G3Product", "Cubitag").putExtra("extra_id", 3);
        ListActivity list = show(ListActivity.class, open);
        list.<ListView>findViewById(R.id.list1).performItemClick(null, 3, 3);
        list.findViewById(R.id.btn_save).performClick();
        ShadowActivity.IntentForResult step = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(33, step.requestCode);

        AddG3Activity add = show(AddG3Activity.class, step.intent);
        until("the power step closes", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(6, tag.getTxPower());
        assertEquals(1, tag.getAssign());
        assertEquals(3, StandInCloud.get().devices().get("0A0B0C0F").get("device_mode").getAsInt());

        shadowOf(list).receiveResult(step.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals((byte) 6, shadowOf(list).getResultIntent().getByteExtra("key_extra_power", (byte) 0));
    }
}

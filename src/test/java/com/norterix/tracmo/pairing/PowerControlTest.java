package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.Grid;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class PowerControlTest {

    /**
     * The alert settings' power row opens the list; the power picked there goes to the held
     * tracker with its assign, and the row shows it.
     */
    @Test
    public void aPickedPowerIsSetOnTheTrackerAndShownOnItsAlertSettings() throws Exception {
        String email = email("power");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = heldTracker(email, "0A0B0C0F");
        EditActivity edit = show(EditActivity.class, new Intent(TracMoApp.getInstance(), EditActivity.class)
                .putExtra("extra", 1).putExtra("position", Grid.position("0A0B0C0F")));
        edit.findViewById(R.id.btn_4).performClick();
        AdvSettingActivity settings = next(edit, AdvSettingActivity.class);
        TextView power = settings.findViewById(R.id.txt_power);
        // The text is empty because no power is known yet for the new tracker.
        assertEquals("", power.getText().toString());

        settings.findViewById(R.id.layout_power).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(5, pick.intent.getIntExtra("extra", 0));
        assertEquals("Cubitag", pick.intent.getStringExtra("G3Product"));
        assertEquals(3, pick.intent.getIntExtra("extra_id", -1));
        ListActivity list = show(ListActivity.class, pick.intent);
        ListView rows = list.findViewById(R.id.list1);
        // no power known yet: nothing ticked, nothing to save until a row is picked
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            assertEquals(View.GONE, rows.getAdapter().getView(i, null, rows).findViewById(R.id.img_check).getVisibility());
        }
        assertFalse(list.findViewById(R.id.btn_save).isEnabled());
        // Row 3 is the one that later reads back as tx power 6 and as the minimum-power label.
        rows.performItemClick(null, 3, 3);
        list.findViewById(R.id.btn_save).performClick();
        ShadowActivity.IntentForResult step = shadowOf(list).getNextStartedActivityForResult();
        // Saving does not close the list. It starts the power step for a result with code 33, and
        // the list's result handling is fed that code below.
        assertEquals(33, step.requestCode);

        AddG3Activity add = show(AddG3Activity.class, step.intent);
        until("the power step closes", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(6, tag.getTxPower());
        assertEquals(1, tag.getAssign());
        // The cloud's device_mode stays 3: changing the power leaves the mode as heldTracker set
        // it.
        assertEquals(3, StandInCloud.get().devices().get("0A0B0C0F").get("device_mode").getAsInt());

        // The list finishes only after it receives the step's OK result. Its own result then has
        // to reach the settings screen before the label changes.
        shadowOf(list).receiveResult(step.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(list.isFinishing());
        shadowOf(settings).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(settings.getString(R.string.power_level_min), power.getText().toString());
        // the next time, the list opens at that power
        settings.findViewById(R.id.layout_power).performClick();
        // The settings screen now passes the saved power as a byte extra, so the list can open
        // with that row ticked.
        assertEquals((byte) 6, shadowOf(settings).getNextStartedActivityForResult().intent.getByteExtra("key_extra_power", (byte) 0));
    }
}

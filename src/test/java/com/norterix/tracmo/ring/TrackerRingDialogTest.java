package com.norterix.tracmo.ring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.DialogTrackerRingActivity;
import com.norterix.tracmo.constant.AudioConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerRingDialogTest {

    private static Intent ringDialog(Tag tag) {
        Intent[] next = new Intent[1];
        Tag.until("the ring dialog opens", () -> (next[0] = shadowOf(tag.service).getNextStartedActivity()) != null);
        assertEquals(DialogTrackerRingActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(tag.tracker.getId(), next[0].getStringExtra("extra_id"));
        return next[0];
    }

    @Test
    public void whenTheTrackerRingsTheDialogStopsItAndCloses() throws Exception {
        Tag tag = Tag.signedIn("32AB34CD").connected();
        tag.service.writeCommand(tag.tracMo(), AudioConstants.ringCommand());
        Tag.until("the tracker rings", () -> tag.tracker.isRinging());

        DialogTrackerRingActivity dialog = Robolectric.buildActivity(DialogTrackerRingActivity.class, ringDialog(tag)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Tag.until("the tracker stops", () -> !tag.tracker.isRinging());
        List<byte[]> commands = tag.tracker.getCommands();
        assertArrayEquals(AudioConstants.STOP_COMMAND, commands.get(commands.size() - 1));
        Tag.until("the dialog closes", dialog::isFinishing);
    }

    @Test
    public void theDialogClosesWhenTheTrackerIsStoppedByItsButtonOrGoesAway() throws Exception {
        Tag tag = Tag.signedIn("33AB34CD").connected();
        tag.service.writeCommand(tag.tracMo(), AudioConstants.ringCommand());
        DialogTrackerRingActivity dialog = Robolectric.buildActivity(DialogTrackerRingActivity.class, ringDialog(tag)).setup().get();
        tag.tracker.pressButton(1);
        Tag.until("the dialog closes on the stop code", dialog::isFinishing);

        tag.service.writeCommand(tag.tracMo(), AudioConstants.ringCommand());
        DialogTrackerRingActivity again = Robolectric.buildActivity(DialogTrackerRingActivity.class, ringDialog(tag)).setup().get();
        assertFalse(again.isFinishing());
        tag.tracker.goOutOfRange();
        Tag.until("the dialog closes on disconnect", again::isFinishing);
        assertTrue(tag.tracMo().getStatus() == 0);
    }
}

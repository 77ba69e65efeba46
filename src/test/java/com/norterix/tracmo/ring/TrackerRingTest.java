/*
 * Rings a connected tracker from its device screen's search button and checks that the last
 * command written is the ring command. It then stops the ring from the ringing dialog the app
 * starts.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertArrayEquals;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.DialogTrackerRingActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.constant.AudioConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The device screen rings the connected tracker; the "ringing" dialog stops it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRingTest {

    @Test
    public void ringFromTheDeviceScreenThenStopItFromTheRingingDialog() throws Exception {
        Tag tag = Tag.signedIn("31AB34CD").connected();
        MapPathActivity screen = tag.deviceScreen();

        screen.findViewById(R.id.btn_search).performClick();
        Tag.until("the tracker rings", tag.tracker::isRinging);
        List<byte[]> commands = tag.tracker.getCommands();
        // Only the last written command is compared, so commands written before the ring don't
        // affect the check.
        assertArrayEquals(AudioConstants.ringCommand(), commands.get(commands.size() - 1));

        DialogTrackerRingActivity dialog = Robolectric.buildActivity(DialogTrackerRingActivity.class,
                Tag.started(DialogTrackerRingActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // Both outcomes are awaited together while the radio and looper run, rather than asserted
        // right after the click.
        Tag.until("the tracker stops and the dialog closes", () -> !tag.tracker.isRinging() && dialog.isFinishing());
    }
}

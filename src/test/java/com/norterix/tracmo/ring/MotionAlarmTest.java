/*
 * Drives the motion alarm end to end. A connected tracker with the phone motion alert stored is
 * moved, and the app opens DialogMotionActivity, plays the alarm and notifies the cloud. The
 * dialog's positive button then closes it, silences the player and writes the tracker's stop
 * command.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.DialogMotionActivity;
import com.norterix.tracmo.constant.AudioConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

/** With the phone's motion alert on, a moved tracker sounds the alarm and opens the "do not move" dialog. */
@RunWith(RobolectricTestRunner.class)
public class MotionAlarmTest {

    @Test
    public void aMovedTrackerRaisesTheAlarmUntilStop() throws Exception {
        // Every media source reports a 60 000 ms duration with no preparation delay, so the alarm
        // sound is still playing when the test checks it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Tag tag = Tag.signedIn("41AB34CD").connected();
        TracMoApp.getInstance().dataStore.updateAlert(tag.tracker.getId(), 100000, 2); // phone motion alert on

        tag.tracker.move();
        ActivityController<DialogMotionActivity> dialog = Robolectric.buildActivity(DialogMotionActivity.class,
                Tag.started(DialogMotionActivity.class)).setup();
        Tag.until("the alarm sounds and is uploaded", () -> RxAudioPlayer.getInstance().isPlaying()
                && AlertsTest.cloudNotified(tag, "mobile_alert_ams"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(dialog.get().isFinishing());
        // Playback is checked only after the dialog has gone through pause and stop, which is when
        // the test expects the player to be off.
        dialog.pause().stop();
        assertFalse(RxAudioPlayer.getInstance().isPlaying());
        Tag.until("the stop command is written", () -> {
            List<byte[]> commands = tag.tracker.getCommands();
            return Arrays.equals(AudioConstants.STOP_COMMAND, commands.get(commands.size() - 1));
        });
    }
}

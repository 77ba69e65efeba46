/*
 * Checks how the tracker's button works on the phone. A press of type 2 starts the phone ringing
 * at the maximum music volume and shows a notification. Tapping or dismissing that notification
 * stops the sound, and tapping also puts back the volume the user had set. A press of type 1 is
 * acknowledged to the tracker and plays the click sound, with no find-phone notification.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.norterix.tracmo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FindPhoneTest {

    @Before
    public void sounds() {
        // the app's sounds are 60 s long here, so they play until stopped
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void pressingTheTrackerRingsThePhoneAtFullVolumeUntilTheNotificationIsTapped() throws Exception {
        Tag tag = Tag.signedIn("22AB34CD").connected();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is lowered to 3 first, so both the raise to maximum and the restore can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        tag.tracker.pressButton(2);
        Tag.until("the phone rings", () -> RxAudioPlayer.getInstance().isPlaying());
        // Ringing has raised the music stream to its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Notification shown = findPhoneNotification();
        assertNotNull("no find-phone notification", shown);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_stop),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent does what tapping the notification does.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RxAudioPlayer.getInstance().isPlaying());
        // Stopping the ring puts back the volume set before it started.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // dismissing does the same
        tag.tracker.pressButton(2);
        Tag.until("the phone rings again", () -> RxAudioPlayer.getInstance().isPlaying());
        // The delete intent is the one that fires when the notification is swiped away.
        findPhoneNotification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RxAudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void aSingleClickPlaysTheClickSoundAndIsAcknowledged() throws Exception {
        Tag tag = Tag.signedIn("23AB34CD").connected();
        tag.tracker.pressButton(1);
        // Exactly one acknowledgement is expected for a single click.
        Tag.until("the click is acknowledged", () -> tag.tracker.getClickAcks() == 1);
        Tag.until("the click sound plays", () -> RxAudioPlayer.getInstance().isPlaying());
        assertEquals(null, findPhoneNotification());
    }

    private static Notification findPhoneNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 1002 is the id that the find-phone notification is posted under.
        return shadowOf(nm).getNotification(1002);
    }
}

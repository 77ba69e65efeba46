/*
 * Raises the phone's out-of-range alert for a connected tracker and checks three results that
 * arrive by separate paths: a posted notification, an upload to the cloud and a sound. Each of
 * these is polled together until all of them hold.
 */
package com.norterix.tracmo.ring;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.google.gson.JsonObject;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The out-of-range alert when a tracker stays away. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    static boolean cloudNotified(Tag tag, String type) {
        for (JsonObject n : StandInCloud.get().accounts().notifications(tag.email)) {
            if (type.equals(n.get("type").getAsString()) && tag.tracker.getId().equals(n.get("device_id").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void aTrackerThatStaysAwayFiveSecondsRaisesTheOutOfRangeAlert() throws Exception {
        // Each sound is reported as 60 s long, so the alert is still playing when the condition is
        // polled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Tag tag = Tag.signedIn("43AB34CD").connected();
        TracMoApp.getInstance().dataStore.updateAlert(tag.tracker.getId(), 10, 2); // phone out-of-range alert on
        // The app posts the alert under the tracker object's hash code, which is read before the
        // tracker leaves.
        int id = tag.tracMo().hashCode();

        tag.tracker.goOutOfRange();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait must cover the 5 s delay before the alert, so it relies on until() advancing
        // the clock.
        Tag.until("the out-of-range alert after 5 s, uploaded and sounding", () -> shadowOf(nm).getNotification(id) != null
                && cloudNotified(tag, "mobile_alert") && RxAudioPlayer.getInstance().isPlaying());
    }
}

package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.DialogMotionActivity;
import com.norterix.tracmo.constant.AudioConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static boolean cloudNotified(Tag tag, String type) {
        for (JsonObject n : StandInCloud.get().accounts().notifications(tag.email)) {
            if (type.equals(n.get("type").getAsString()) && tag.tracker.getId().equals(n.get("device_id").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void movingTheTrackerSoundsTheMotionAlarmUntilItsDialogIsStopped() throws Exception {
        Tag tag = Tag.signedIn("42AB34CD").connected();
        TracMoApp.getInstance().dataStore.updateAlert(tag.tracker.getId(), 100000, 2); // phone motion alert on

        tag.tracker.move();
        Intent[] next = new Intent[1];
        Tag.until("the motion alarm opens", () -> (next[0] = shadowOf(tag.service).getNextStartedActivity()) != null);
        assertEquals(DialogMotionActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(RxAudioPlayer.getInstance().isPlaying());
        Tag.until("the alert is uploaded", () -> cloudNotified(tag, "mobile_alert_ams"));

        org.robolectric.android.controller.ActivityController<DialogMotionActivity> screen =
                Robolectric.buildActivity(DialogMotionActivity.class, next[0]).setup();
        DialogMotionActivity alarm = screen.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(alarm.isFinishing());
        screen.pause().stop();
        assertFalse(RxAudioPlayer.getInstance().isPlaying());
        Tag.until("the stop is written", () -> {
            List<byte[]> c = tag.tracker.getCommands();
            return java.util.Arrays.equals(AudioConstants.STOP_COMMAND, c.get(c.size() - 1));
        });
    }

    @Test
    public void aTrackerThatStaysAwayFiveSecondsRaisesTheOutOfRangeAlert() throws Exception {
        Tag tag = Tag.signedIn("43AB34CD").connected();
        TracMoApp.getInstance().dataStore.updateAlert(tag.tracker.getId(), 10, 2); // phone out-of-range alert on
        int id = tag.tracMo().hashCode();

        tag.tracker.goOutOfRange();
        Tag.until("the service sees the disconnect", () -> tag.tracMo().getStatus() == 0);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Tag.until("the out-of-range alert after 5 s", () -> shadowOf(nm).getNotification(id) != null);
        assertTrue(cloudNotified(tag, "mobile_alert"));
        assertTrue(RxAudioPlayer.getInstance().isPlaying());
    }
}

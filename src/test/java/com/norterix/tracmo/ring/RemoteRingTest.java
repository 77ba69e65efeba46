package com.norterix.tracmo.ring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRingTest {

    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void push(String deviceId, boolean ringing) {
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud").addData("data",
                "{\"type\":\"ring\",\"message\":{\"device_id\":\"" + deviceId + "\",\"ringing\":" + ringing
                        + ",\"request_from\":\"other-phone\"}}").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRingPushRingsTheConnectedTrackerOrThisPhoneAndStopsIt() throws Exception {
        Tag tag = Tag.signedIn("52AB34CD").connected();
        push(tag.tracker.getId(), true);
        Tag.until("the tracker rings", () -> tag.tracker.isRinging());
        push(tag.tracker.getId(), false);
        Tag.until("the tracker stops", () -> !tag.tracker.isRinging());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        push(TracMoUtils.getDeviceIdentifier(), true);
        Tag.until("the phone rings", () -> RxAudioPlayer.getInstance().isPlaying());
        assertNotNull(shadowOf(nm).getNotification(1002));
        push(TracMoUtils.getDeviceIdentifier(), false);
        assertFalse(RxAudioPlayer.getInstance().isPlaying());
        assertNull(shadowOf(nm).getNotification(1002));
    }
}

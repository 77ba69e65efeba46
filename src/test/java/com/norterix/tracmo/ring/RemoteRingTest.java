/*
 * Simulates a cloud ring request from another account reaching this phone. push builds the
 * message, and the test checks that the connected tracker rings and a notification names it. A
 * second push with ringing false then stops it.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another phone rings the tracker through the cloud; the push reaches this phone, connected to it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRingTest {

    /**
     * Builds the data JSON by string concatenation with the tracker id, the ringing flag and the
     * requester, and delivers it under the data key; RemoteRingUnconnectedTest reuses it.
     */
    static void push(Tag tag, boolean ringing) {
        String json = "{\"type\":\"ring\",\"message\":{\"device_id\":\"" + tag.tracker.getId()
                + "\",\"ringing\":" + ringing + ",\"request_from\":\"other@ring.test\"}}";
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud").addData("data", json).build());
    }

    @Test
    public void aRingPushRingsTheConnectedTrackerAndAStopPushStopsIt() throws Exception {
        Tag tag = Tag.signedIn("51AB34CD").connected();

        push(tag, true);
        Tag.until("the tracker rings", tag.tracker::isRinging);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification is looked up by id 0, and its text must equal is_ringing formatted with
        // the name stored for this tracker.
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.is_ringing),
                TracMoApp.getInstance().dataStore.getTrackerName(tag.tracker.getId())),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        push(tag, false);
        Tag.until("the tracker stops", () -> !tag.tracker.isRinging());
    }
}

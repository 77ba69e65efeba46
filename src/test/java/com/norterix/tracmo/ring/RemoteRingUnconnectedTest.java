package com.norterix.tracmo.ring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A ring push for a tracker out of reach marks the ring and connects; once the tracker is back it rings in
 * remote mode. When that ring ends the phone lets the tracker go, and the background scan, seeing it out of
 * any Station's range (GET device/lastscan), connects it again as usual.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRingUnconnectedTest {

    @Test
    public void aRingPushForAnUnconnectedTrackerRingsItOnceItConnectsThenTheScanReconnectsIt() throws Exception {
        Tag tag = Tag.signedIn("52AB34CD");
        tag.tracker.goOutOfRange();
        tag.start();
        Tag.until("the service knows the tracker", () -> tag.tracMo() != null);

        RemoteRingTest.push(tag, true);
        Tag.until("the ring is pending", () -> tag.tracMo().bIsRemoteRinging);
        tag.tracker.comeIntoRange();

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        String told = String.format(RuntimeEnvironment.getApplication().getString(R.string.is_ringing),
                TracMoApp.getInstance().dataStore.getTrackerName(tag.tracker.getId()));
        Tag.until("the tracker rings in remote mode and the phone tells", () -> tag.tracker.isRinging()
                && tag.tracker.getRingTrigger() == 2 && shadowOf(nm).getNotification(0) != null
                && told.equals(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        tag.tracker.endRing();
        Tag.until("the phone lets the tracker go", () -> !tag.tracker.isConnected() && !tag.tracMo().bIsRemoteRinging);
        tag.tracker.advertise();
        Tag.until("the scan connects it again", () -> tag.tracker.getConnectionCount() == 2 && tag.tracMo().getStatus() == 1);
    }
}

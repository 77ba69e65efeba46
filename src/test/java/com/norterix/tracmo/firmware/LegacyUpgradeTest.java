package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.bluetooth.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.devices.StandInTracker;

/** K3: the legacy update streams the bundled image to an old tracker and tells how it went. */
@RunWith(RobolectricTestRunner.class)
public class LegacyUpgradeTest {

    @Test
    public void streamsTheBundledImageThenAFailedTryOffersLaterAndRetry() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String email = Fw.signedIn();
        StandInTracker tracker = Fw.connectedTag(email, "00F1A2B5", "3.06.30");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // the info screen (ListActivity 2) asks the tracker its version before it offers the update
        TracService.getInstance().writeCommand(TracManager.getInstance().getByMajorMinor("00F1A2B5"), AudioConstants.FW_VERSION_CMD);
        Fw.until("the version is known", () -> "3.06.30".equals(TracMoApp.getInstance().dataStore.getTrackerColumn(2, "00F1A2B5", "firmware")));
        Intent start = new Intent(app, UpgradeService.class).putExtra("extra_id", "00F1A2B5");

        ServiceController<UpgradeService> service = Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
        Fw.until("the success notification", () -> titled(notifications, app.getString(R.string.caution_t_fw_succeeded)) != null);
        service.destroy();
        assertEquals("3.06.35.0214", tracker.getFirmwareVersion());
        assertEquals("3.06.35.0214", TracMoApp.getInstance().dataStore.getTrackerColumn(2, "00F1A2B5", "firmware"));

        // the next try fails: the tracker aborts the upgrade
        Fw.until("the tracker is connected again", () -> tracker.isConnected()
                && TracManager.getInstance().getByMajorMinor("00F1A2B5").getConnObservable() != null);
        service = Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 2);
        tracker.sendEvent((byte) 0x0A, (byte) 0x01, (byte) 0x07);
        Fw.until("the failure notification", () -> shadowOf(notifications).getNotification(10002) != null);
        service.destroy();
        Notification failed = shadowOf(notifications).getNotification(10002);
        assertEquals(app.getString(R.string.caution_t_fw_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.later), failed.actions[0].title.toString());
        assertEquals(app.getString(R.string.retry), failed.actions[1].title.toString());
        Intent retry = shadowOf(failed.actions[1].actionIntent).getSavedIntent();
        assertEquals(UpgradeService.class.getName(), retry.getComponent().getClassName());
        assertEquals("00F1A2B5", retry.getStringExtra("extra_id"));
        failed.actions[0].actionIntent.send();
        Fw.until("Later clears the notification", () -> shadowOf(notifications).getNotification(10002) == null);
    }

    private static Notification titled(NotificationManager manager, String title) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }
}

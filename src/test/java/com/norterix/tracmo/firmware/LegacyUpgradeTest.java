/*
 * Runs the legacy firmware update twice against one connected tracker that starts on 3.06.30.0100.
 * The first run goes from ListActivity's update button and its confirmation dialog to the
 * UpgradeService intent, which the test then starts by hand. It waits for the success notification
 * and checks that both the tracker and the local data store report 3.06.35.0214. The second run
 * reuses the same start intent and has the tracker send an event once the header is written. It
 * then checks the failure notification's title, its Later and Retry actions, the Retry intent's
 * target and id, and that Later removes the notification.
 */
package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.ListActivity;
import com.norterix.tracmo.bluetooth.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.StandInTracker;

/** The legacy update from the info screen streams the bundled image to an old tracker and tells how it went, with Later and Retry on a failure. */
@RunWith(RobolectricTestRunner.class)
public class LegacyUpgradeTest {

    @Test
    public void theInfoScreenUpdatesAnOldTrackerAndAFailedTryOffersLaterAndRetry() throws Exception {
        StandInTracker tracker = Fw.connectedTag(Fw.signedIn(), "00F1A2B5", "3.06.30.0100");
        Application app = RuntimeEnvironment.getApplication();
        ListActivity list;
        // the tracker answers once the screen is up (holding it stands for the radio's round trip)
        synchronized (tracker) {
            list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)
                    .putExtra("extra", 2).putExtra("extra_string", "00F1A2B5")).setup().get();
        }
        Fw.until("the update is offered", () -> list.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.btn_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // Started services form a queue that this loop pops until it reaches the UpgradeService
        // intent. If the queue runs out first, start becomes null and the loop throws.
        Intent start = shadowOf(app).getNextStartedService();
        while (!UpgradeService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }

        // The captured intent is only recorded, not run, so the service is built and started from
        // it here with start id 1.
        ServiceController<UpgradeService> service = Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Fw.until("the success notification", () -> titled(notifications, app.getString(R.string.caution_t_fw_succeeded)) != null);
        // Each try gets its own service instance; this one is destroyed before the second is built
        // from the same intent.
        service.destroy();
        assertEquals("3.06.35.0214", tracker.getFirmwareVersion());
        assertEquals("3.06.35.0214", TracMoApp.getInstance().dataStore.getTrackerColumn(2, "00F1A2B5", "firmware"));

        // another try, which the tracker aborts after the image header
        int writes = tracker.getOadWrites().size();
        service = Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 2);
        // writes is the OAD write count from before the second try, so any growth means the new
        // header has gone out and the event below arrives right after it.
        Fw.until("the header of the next try", () -> tracker.getOadWrites().size() > writes);
        // The event bytes are sent as they stand; after them the service must post the
        // notification with id 10002.
        tracker.sendEvent((byte) 0x0A, (byte) 0x01, (byte) 0x07);
        Fw.until("the failure notification", () -> shadowOf(notifications).getNotification(10002) != null);
        service.destroy();
        Notification failed = shadowOf(notifications).getNotification(10002);
        assertEquals(app.getString(R.string.caution_t_fw_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.later), failed.actions[0].title.toString());
        assertEquals(app.getString(R.string.retry), failed.actions[1].title.toString());
        // getSavedIntent reads the intent wrapped by the Retry PendingIntent without sending it,
        // so its target and tracker id can be checked without starting a third try.
        Intent retry = shadowOf(failed.actions[1].actionIntent).getSavedIntent();
        assertEquals(UpgradeService.class.getName(), retry.getComponent().getClassName());
        assertEquals("00F1A2B5", retry.getStringExtra("extra_id"));
        // Sending Later's PendingIntent must cancel notification 10002; otherwise the wait below
        // fails after 30 s.
        failed.actions[0].actionIntent.send();
        Fw.until("Later clears the notification", () -> shadowOf(notifications).getNotification(10002) == null);
    }

    /**
     * Scans every posted notification and returns the first whose EXTRA_TITLE equals title, or
     * null. This lets the success wait match on text instead of a notification id.
     */
    private static Notification titled(NotificationManager manager, String title) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }
}

package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theServiceConnectsToTheTrackerAndUploadsItsLowBattery() throws Exception {
        Tag tag = Tag.signedIn("12AB34CD").connected();
        // The service has gone into the foreground with its own notification.
        assertNotNull(shadowOf(tag.service).getLastForegroundNotification());

        // The level is set before the event, so the read that the event triggers returns 20.
        tag.tracker.setBattery(20);
        tag.tracker.sendEvent((byte) 0x04, (byte) 0x01); // a tracker notification: the app reads the battery
        Tag.until("the battery is uploaded", () -> StandInCloud.get().devices().get("12AB34CD").has("battery"));
        // The cloud keeps the capacity as a string.
        assertEquals("20", StandInCloud.get().devices().get("12AB34CD").getAsJsonObject("battery").get("capacity").getAsString());
        assertEquals(20, TracMoApp.getInstance().dataStore.getBattery("12AB34CD"));
        // The low-battery notice is posted under the tracker object's hash code.
        Notification low = shadowOf(notifications()).getNotification(tag.tracMo().hashCode());
        assertNotNull("no low-battery notice", low);
        // Uses >= 1 rather than an exact count, since more acknowledgements may follow.
        Tag.until("the battery status is acknowledged", () -> tag.tracker.getAcknowledgements() >= 1);
    }

    @Test
    public void aFullFeatureTrackerReportingConfiguration13GetsTheAdvertisingPacket() throws Exception {
        // Not connected yet: the firmware, the configuration and the cloud record have to be in
        // place before connected() starts the service.
        Tag tag = Tag.signedIn("16AB34CD");
        tag.tracker.setFirmwareVersion("3.06.40");
        tag.tracker.setConfiguration(13);
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", "16AB34CD");
        fields.addProperty("device_mode", 3);
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", "3.06.40");
        fields.add("firmware", firmware);
        StandInCloud.get().devices().addDevice(tag.email, fields);
        tag.connected();
        Tag.until("the tracker is assigned by the packet", () -> tag.tracker.getAssign() == 1);
        // The packet is recognised by its length of 18 and its first two bytes, 0x20 and 0x01.
        assertTrue(tag.tracker.getCommands().stream().anyMatch(c -> c.length == 18 && c[0] == 0x20 && c[1] == 0x01));
    }

    @Test
    public void bluetoothOffDisconnectsAndNotifiesAndOnReconnects() throws Exception {
        Tag tag = Tag.signedIn("13AB34CD").connected();

        // Both the adapter state and the broadcast are set by hand, so the state the service reads
        // matches the broadcast it receives.
        tag.ble.setBluetoothEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Tag.until("the tracker is disconnected", () -> !tag.tracker.isConnected() && tag.tracMo().getStatus() == 0);
        // 10001 is the id of the notice for Bluetooth being off.
        assertNotNull(shadowOf(notifications()).getNotification(10001));

        tag.ble.setBluetoothEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Runs the receiver on the main looper before checking that the notice is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification(10001));
        // In these checks, status 1 means connected and 0 means disconnected.
        Tag.until("the service reconnects", () -> tag.tracker.isConnected() && tag.tracMo().getStatus() == 1);
    }

    @Test
    public void theServiceSchedulesTheWatchdogThatStartsItWhenItIsNotRunning() throws Exception {
        // start() is used rather than connected(); only the scheduling is checked here.
        Tag tag = Tag.signedIn("14AB34CD").start();
        // get() blocks on the future that WorkManager returns.
        java.util.List<androidx.work.WorkInfo> work = androidx.work.WorkManager.getInstance(tag.service)
                .getWorkInfosForUniqueWork("CheckServiceWork").get();
        assertEquals(1, work.size());
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}

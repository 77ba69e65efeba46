/*
 * Drives a tracker's over-the-air firmware update end to end. A signed-in account gets a connected
 * tracker on 3.06.30, the cloud publishes a 3.06.40 image, and the downloader's service is bound
 * so the image can be fetched inside the test process. FwUpgradeActivity is then shown for that
 * tracker. The test waits first for the tracker to report the new version, then for the screen to
 * start InstructionActivity. Finally it checks the result in three places: the cloud's firmware
 * version, the cloud's device_mode, and the app's local data store.
 */
package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.FwUpgradeActivity;
import com.norterix.tracmo.activity.InstructionActivity;
import com.norterix.tracmo.pairing.LoopingValueAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.devices.StandInTracker;

/** A tracker's firmware update, from the cloud's OTA answer to the tracker bound again on its new version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopingValueAnimator.class)
public class FirmwareUpgradeTest {

    @Test
    public void downloadsTheImageWritesItToTheTrackerAndSavesTheNewVersion() throws Exception {
        String email = Fw.signedIn();
        StandInTracker tracker = Fw.connectedTag(email, "00F1A2B3", "3.06.30");
        StandInCloud.get().pairing().publishFirmware("3.06.40", Fw.image("3.06.40"));
        // Bound before the screen is shown, so the download the screen starts finds a service to
        // answer it.
        Fw.serveDownloads();

        Intent intent = new Intent(TracMoApp.getInstance(), FwUpgradeActivity.class);
        intent.putExtra("tracMoInfo", "00F1A2B3");
        intent.putExtra("G3SelectMode", 0);
        FwUpgradeActivity screen = Fw.show(FwUpgradeActivity.class, intent);
        // Waits 90 s rather than the 30 s of the two-argument until, since the whole image has to
        // reach the tracker first.
        Fw.until("the tracker runs the new image", 90, () -> "3.06.40".equals(tracker.getFirmwareVersion()));
        AtomicReference<Intent> next = new AtomicReference<>();
        Fw.until("the instruction screen", 60, () -> {
            // getNextStartedActivity pops one started intent per call, so any other screen started
            // meanwhile is consumed and skipped. The first InstructionActivity intent is kept in
            // next.
            Intent i = shadowOf(screen).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(InstructionActivity.class.getName())) next.set(i);
            return next.get() != null;
        });
        JsonObject cloud = StandInCloud.get().devices().get("00F1A2B3");
        assertEquals("3.06.40", cloud.getAsJsonObject("firmware").get("version").getAsString());
        assertEquals("bound again in mode 3", 3, cloud.get("device_mode").getAsInt());
        // The app's own stored firmware column for the tracker must read the new version too, not
        // only the cloud.
        assertEquals("3.06.40", TracMoApp.getInstance().dataStore.getTrackerColumn(2, "00F1A2B3", "firmware"));
    }
}

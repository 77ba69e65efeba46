package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.FwUpgradeActivity;
import com.norterix.tracmo.pairing.LoopingValueAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.StandInTracker;

/** K1's error paths: the image can't be downloaded; the tracker's battery is too low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopingValueAnimator.class)
public class FirmwareUpgradeErrorsTest {

    @Test
    public void aFailedDownloadOrALowBatteryStopsTheUpdateWithAMessage() throws Exception {
        String email = Fw.signedIn();
        StandInTracker tracker = Fw.connectedTag(email, "00F1A2B4", "3.06.30");
        Fw.serveDownloads();

        // newer firmware is out, but its image is gone from the cloud
        StandInCloud.get().pairing().publishFirmware("3.06.40", Fw.image("3.06.40"));
        StandInCloud.get().removeFile(StandInCloud.get().putFile(Fw.image("3.06.40"), "application/octet-stream", "bin"));
        ActivityController<FwUpgradeActivity> screen = open("00F1A2B4");
        String failed = screen.get().getString(R.string.caution_c_fw_failed, "Keys");
        Fw.until("the failure message", 40, () -> failed.equals(message()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // the image is there, but the battery is at 20 %
        StandInCloud.get().pairing().publishFirmware("3.06.41", Fw.image("3.06.41"));
        tracker.setBattery(20);
        screen = open("00F1A2B4");
        String low = screen.get().getString(R.string.oad_low_battery);
        Fw.until("the low-battery message", 40, () -> low.equals(message()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue("nothing was written to the tracker", tracker.getOadWrites().isEmpty());
        assertEquals("3.06.30", tracker.getFirmwareVersion());
    }

    private static ActivityController<FwUpgradeActivity> open(String id) {
        Intent intent = new Intent(TracMoApp.getInstance(), FwUpgradeActivity.class);
        intent.putExtra("tracMoInfo", id);
        intent.putExtra("G3SelectMode", 0);
        return Robolectric.buildActivity(FwUpgradeActivity.class, intent).setup();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString();
    }
}

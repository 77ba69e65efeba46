/*
 * Pairs a Leaf on firmware 3.08.01 while 3.08.05 is published, starting from the portal's second
 * row. The onboarding intent names the Leaf and flags the upgrade as required. The cloud holds
 * mode 3 and the tracker is assigned 1. Skipping the pages and accepting the prompt opens the
 * upgrade screen as a new add, with the colour code, product name, MAC and current version saved
 * in Paper.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.FwUpgradeActivity;
import com.norterix.tracmo.activity.InstructionActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.constant.G3UtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.paperdb.Paper;
import standin.devices.StandInBle;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class PairLeafTest {

    /** A new Leaf on old firmware is paired from the Leaf row; after the pages, its upgrade is prepared as a Leaf's. */
    @Test
    public void aNewLeafIsPairedAndItsUpgradeOffered() throws Exception {
        String email = email("leaf");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = StandInBle.install().addTracker("5EAF0001");
        // The tracker's 3.08.01 is older than the published 3.08.05, which is why
        // G3isFwUpdateRequired is true below.
        tag.setFirmwareVersion("3.08.01");
        StandInCloud.get().pairing().manufacture("5EAF0001", "g3s_green");
        StandInCloud.get().pairing().publishFirmware("3.08.05", null);
        MainActivity main = mainScreen();
        main.<android.widget.GridView>findViewById(R.id.dynamic_grid).performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity portal = next(main, AddPortalActivity.class);
        tapRow(portal.findViewById(R.id.rvItems), 1);
        AddG3Activity add = next(portal, AddG3Activity.class);
        Intent onboarding = started(add);
        assertEquals(InstructionActivity.class.getName(), onboarding.getComponent().getClassName());
        assertEquals("Leaf", onboarding.getStringExtra("G3Product"));
        assertTrue(onboarding.getBooleanExtra("G3isFwUpdateRequired", false));
        // Standard mode is stored as 3 on the cloud, and the tracker is assigned 1.
        assertEquals(3, StandInCloud.get().devices().get("5EAF0001").get("device_mode").getAsInt());
        assertEquals(1, tag.getAssign());
        until("the device is stored", () -> G3UtilsKt.findMainInfo("5EAF0001") != null);

        // the pages, skipped: the upgrade prompt, accepted, hands the Leaf to the upgrade screen
        InstructionActivity pages = show(InstructionActivity.class, onboarding);
        pages.findViewById(R.id.btn_skip).performClick();
        // Accepts the upgrade prompt that follows the skip; only then does the upgrade screen
        // start.
        confirmDialog();
        Intent upgrade = started(pages);
        assertEquals(FwUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("NewAddDeviceTag", false));
        // The saved colour code is the "g3s_" start of the manufacture code "g3s_green".
        assertEquals("g3s_", Paper.book().read("FwUpgradeColorCode"));
        assertEquals("Leaf", Paper.book().read("FwUpgradeShowProductName"));
        assertEquals(tag.getMacAddress(), Paper.book().read("FwUpgradeMac"));
        assertEquals("3.08.01", Paper.book().read("FwUpgradeVersion"));
    }
}

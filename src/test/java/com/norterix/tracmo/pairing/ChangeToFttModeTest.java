/*
 * Takes a tracker already held by the account and switches it to FTT mode, index 0 on the mode
 * screen. It checks the onboarding intent, the cloud's mode 0, the tracker's assign value of 1 and
 * the synced local mode. Skipping the onboarding pages opens the naming editor with "extra" 1 and
 * closes the mode screen, whose receiver for "BroadcastInstructionResult" must be gone after
 * destroy. A tracker missing from the stored main list is then found by a scan.
 * LoopingValueAnimator keeps endless animation repeats so the add screen's chain keeps running.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.TracMoApplication;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.InstructionActivity;
import com.norterix.tracmo.activity.SelectModeActivity;
import com.norterix.tracmo.constant.G3UtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class ChangeToFttModeTest {

    /** A held tracker in standard mode is switched to FTT from the mode screen; the onboarding pages follow. */
    @Test
    public void aHeldTrackerIsSwitchedToFtt() throws Exception {
        String email = email("ftt");
        StandInCloud.signIn(email, "secret-1");
        StandInTracker tag = heldTracker(email, "0A0B0C0D");
        // Mode index 0 on the mode screen gives device_mode 0 on the cloud, as asserted below.
        SelectModeActivity select = pickMode("0A0B0C0D", 0);
        AddG3Activity add = next(select, AddG3Activity.class);
        Intent onboarding = started(add);
        assertEquals(InstructionActivity.class.getName(), onboarding.getComponent().getClassName());
        assertEquals("0A0B0C0D", onboarding.getStringExtra("extra_addr"));
        assertEquals(0, StandInCloud.get().devices().get("0A0B0C0D").get("device_mode").getAsInt());
        assertEquals(1, tag.getAssign());
        // The stored copy updates after the cloud, so its mode is polled rather than asserted at
        // once.
        until("the mode is synced", () -> G3UtilsKt.findMainInfo("0A0B0C0D").getDeviceMode() == 0);

        // the onboarding pages, skipped: the naming step opens and the mode screen closes
        InstructionActivity pages = show(InstructionActivity.class, onboarding);
        pages.findViewById(R.id.btn_skip).performClick();
        Intent naming = started(pages);
        assertEquals(EditActivity.class.getName(), naming.getComponent().getClassName());
        assertEquals(1, naming.getIntExtra("extra", -1));
        assertEquals("0A0B0C0D", naming.getStringExtra("extra_addr"));
        until("the mode screen closes", select::isFinishing);
        // once destroyed, it no longer listens for the onboarding's result
        ReflectionHelpers.callInstanceMethod(select, "performDestroy");
        assertTrue(shadowOf(select.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.intentFilter.hasAction("BroadcastInstructionResult")));

        // a tracker that the stored main list doesn't hold yet is looked for by a scan
        ((StandInBle) TracMoApplication.Companion.getRxBleClient()).addTracker("0A0B0C0E");
        AddG3Activity unlisted = show(AddG3Activity.class, new Intent(TracMoApp.getInstance(), AddG3Activity.class)
                .putExtra("G3Product", "Cubitag").putExtra("G3SelectMode", 0).putExtra("G3MajorMinorId", "0A0B0C0E"));
        // The connect panel becoming visible is the sign that the scan found the tracker.
        until("the scan finds it", () -> unlisted.findViewById(R.id.clAMSConnect).getVisibility() == View.VISIBLE);
    }
}

/*
 * Pairs a new Cubitag from the add tile and the portal's first row. The test checks the onboarding
 * intent, that the add screen finishes, the tracker's authentication and assign value, the cloud's
 * owner, mode 3, MAC and firmware, and the app's synced copy. It then pages to the end of the
 * onboarding pages, where OK replaces skip. A second test revokes the stored access token, so the
 * bind check shows its 401 error.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.InstructionActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.constant.G3UtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class PairTrackerTest {

    @Test
    public void aNewCubitagIsPairedInStandardModeFromTheAddTile() throws Exception {
        String email = email("ff");
        StandInCloud.signIn(email, "secret-1");
        StandInBle ble = StandInBle.install();
        StandInTracker tag = ble.addTracker("12AB34CD");
        // No ids are passed, so mainScreen waits for no tiles.
        MainActivity main = mainScreen();

        main.<android.widget.GridView>findViewById(R.id.dynamic_grid)
                .performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity portal = next(main, AddPortalActivity.class);
        tapRow(portal.findViewById(R.id.rvItems), 0);
        AddG3Activity add = next(portal, AddG3Activity.class);
        Intent onboarding = started(add);
        assertEquals(InstructionActivity.class.getName(), onboarding.getComponent().getClassName());
        assertEquals("12AB34CD", onboarding.getStringExtra("extra_addr"));
        assertEquals("Cubitag", onboarding.getStringExtra("G3Product"));
        // The default of true means a missing no-upgrade flag would fail the check.
        assertEquals("3.08.05", onboarding.getStringExtra("FwUpgradeVersion"));
        assertFalse(onboarding.getBooleanExtra("G3isFwUpdateRequired", true));
        // The add screen finishes once it starts the onboarding pages.
        assertTrue(add.isFinishing());

        // the tracker was authenticated and assigned 01; the cloud holds it in mode 3 with its firmware
        assertTrue(tag.isAuthenticated());
        assertEquals(1, tag.getAssign());
        JsonObject held = StandInCloud.get().devices().get("12AB34CD");
        assertEquals(email, StandInCloud.get().devices().owner("12AB34CD"));
        assertEquals(3, held.get("device_mode").getAsInt());
        assertEquals(tag.getMacAddress(), held.get("mac_address").getAsString());
        assertEquals("3.08.05", held.getAsJsonObject("firmware").get("version").getAsString());
        // and the app synced it
        until("the device is stored", () -> G3UtilsKt.findMainInfo("12AB34CD") != null);
        assertEquals(3, G3UtilsKt.findMainInfo("12AB34CD").getDeviceMode());
        // The MAC is also stored locally under the tracker's id.
        assertEquals(tag.getMacAddress(), TracMoApp.getInstance().dataStore.getTrackerMac("12AB34CD"));

        // the pages: the last one offers OK instead of skip
        InstructionActivity pages = show(InstructionActivity.class, onboarding);
        assertEquals(View.VISIBLE, pages.findViewById(R.id.btn_skip).getVisibility());
        // Moves to pages 1 through 3 and idles the main looper after each, so page-change
        // callbacks run before the buttons are checked.
        for (int page = 1; page <= 3; page++) {
            pages.<ViewPager2>findViewById(R.id.vp2Instruction).setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, pages.findViewById(R.id.btnOK).getVisibility());
        assertEquals(View.GONE, pages.findViewById(R.id.btn_skip).getVisibility());
    }

    /** The bind check fails (the session has ended): its error shows at once, before the minute's timeout. */
    @Test
    public void aFailedBindCheckShowsItsError() throws Exception {
        StandInCloud.signIn(email("ended"), "secret-1");
        StandInBle.install().addTracker("12AB34CE");
        // Revokes the token the app saved under "access_token" in "TCLOUD_SP", so the cloud
        // answers the bind check with HTTP 401.
        StandInCloud.get().tokens().revoke(TracMoApp.getInstance().getSharedPreferences("TCLOUD_SP", 0).getString("access_token", ""));
        show(AddG3Activity.class, new Intent(TracMoApp.getInstance(), AddG3Activity.class)
                .putExtra("G3Product", "Cubitag").putExtra("G3SelectMode", 3).putExtra("NewAddDeviceTag", true));
        // No clock is advanced here, so the error must come from the failed call rather than from
        // the minute's timeout.
        until("the error shows", () -> dialogMessage().contains("HTTP 401"));
    }
}

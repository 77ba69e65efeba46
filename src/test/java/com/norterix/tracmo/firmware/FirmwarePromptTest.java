/*
 * Checks the firmware prompt on MapPathActivity, opened by tapping a tracker tile on MainActivity.
 * Three trackers are added: one behind on firmware with mode 0, one up to date, and one behind
 * with mode 3. The up-to-date tracker gets no prompt. The behind one is prompted once per day, and
 * its positive button starts FwUpgradeActivity with the tracker id and mode 0; backdating the
 * saved show time by 25 hours brings the prompt back. For the mode-3 tracker, the toolbar sheet
 * lists Upgrade firmware then Edit in different colours, and confirming passes mode 3.
 */
package com.norterix.tracmo.firmware;

import com.norterix.tracmo.Grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.FwUpgradeActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.maps.MapsSupport;
import com.norterix.tracmo.ui.ActionSheetDialog;
import com.norterix.tracmo.util.FirmwareUpgradeUtils;
import com.norterix.tracmo.util.FwUpgradeShowTimeVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The device screen tells of new tracker firmware, at most once a day per tracker. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {

    @Test
    public void promptsOncePerDayAndOpensTheUpgrade() throws Exception {
        String email = Fw.signedIn();
        Fw.addTracker(email, "00A1B2C3", "C0:FF:EE:A1:B2:C3", 0, "1.0.0", "1.1.0");
        Fw.addTracker(email, "00A1B2C4", "C0:FF:EE:A1:B2:C4", 0, "1.1.0", "1.1.0");
        Fw.addTracker(email, "00A1B2C5", "C0:FF:EE:A1:B2:C5", 3, "1.0.0", "1.1.0");
        MainActivity main = Fw.mainScreen("00A1B2C3");
        // Trackers other than the one given to mainScreen appear in the grid later, so their
        // positions are polled.
        Fw.until("the grid shows the other trackers", () -> Grid.position("00A1B2C4") >= 0 && Grid.position("00A1B2C5") >= 0);

        // Dialogs shown so far form the baseline for each later count.
        int shown = ShadowDialog.getShownDialogs().size();
        MapPathActivity screen = open(main, "00A1B2C4");
        assertEquals("up to date, no prompt", shown, ShadowDialog.getShownDialogs().size());
        // Each screen is finished before the next tile is opened.
        screen.finish();

        screen = open(main, "00A1B2C3");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        // The message names the newer version from addTracker.
        assertTrue(message.getText().toString().contains("1.1.0"));
        Fw.forgetStarted(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(FwUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("00A1B2C3", upgrade.getStringExtra("tracMoInfo"));
        // G3SelectMode carries the mode given to addTracker, 0 for this tracker.
        assertEquals(0, upgrade.getIntExtra("G3SelectMode", -1));
        screen.finish();

        // The show time saved with the earlier prompt keeps this same-day opening silent.
        open(main, "00A1B2C3").finish();
        assertEquals("not again the same day", shown + 1, ShadowDialog.getShownDialogs().size());

        // a day later it asks again
        FirmwareUpgradeUtils.saveUpgradeShowTime(main, new FwUpgradeShowTimeVO("00A1B2C3", System.currentTimeMillis() - 25 * 3600_000L));
        open(main, "00A1B2C3");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());

        // a tracker in full-feature mode with an update: its options are Upgrade firmware, set apart, and Edit
        ActivityController<MapPathActivity> full = Robolectric.buildActivity(MapPathActivity.class, Fw.tapTile(main, "00A1B2C5")).create();
        // mapReady is called after create and before start, so the screen resumes with its map
        // ready.
        MapsSupport.mapReady(full.get());
        screen = full.start().resume().visible().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The first toolbar item opens an ActionSheetDialog fragment; idling lets it show before
        // its list is looked up.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the sheet's list among the screen's fragments; orElseThrow fails the test if no
        // sheet is shown.
        ListView options = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ActionSheetDialog)
                .map(f -> ((ActionSheetDialog) f).getDialog().<ListView>findViewById(R.id.lvContent)).findFirst().orElseThrow();
        assertEquals(List.of(screen.getString(R.string.upgrade_firmware), screen.getString(R.string.edit)),
                List.of(options.getItemAtPosition(0), options.getItemAtPosition(1)));
        TextView upgradeRow = options.getAdapter().getView(0, null, options).findViewById(R.id.txt_item);
        TextView editRow = options.getAdapter().getView(1, null, options).findViewById(R.id.txt_item);
        // The upgrade row is set apart from Edit by its text colour.
        assertNotEquals(editRow.getCurrentTextColor(), upgradeRow.getCurrentTextColor());
        options.performItemClick(upgradeRow, 0, 0);
        message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        // In this path the confirmation shows the start-upgrade caution, not the version prompt.
        assertEquals(screen.getString(R.string.caution_c_fw_start_upgrade), message.getText().toString());
        Fw.forgetStarted(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(FwUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // Mode 3 comes from this tracker's addTracker call.
        assertEquals(3, upgrade.getIntExtra("G3SelectMode", -1));
    }

    /**
     * Taps the tile, checks the intent targets MapPathActivity, then only creates the screen and
     * idles the looper. The counts above rely on the prompt appearing at that point.
     */
    private static MapPathActivity open(MainActivity main, String id) {
        Intent intent = Fw.tapTile(main, id);
        assertEquals(MapPathActivity.class.getName(), intent.getComponent().getClassName());
        MapPathActivity screen = Robolectric.buildActivity(MapPathActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}

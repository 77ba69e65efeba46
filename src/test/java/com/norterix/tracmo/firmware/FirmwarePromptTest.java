package com.norterix.tracmo.firmware;

import com.norterix.tracmo.Grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.FwUpgradeActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.util.FirmwareUpgradeUtils;
import com.norterix.tracmo.util.FwUpgradeShowTimeVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** K2: the device screen tells of new tracker firmware, at most once a day per tracker. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {

    @Test
    public void promptsOncePerDayAndOpensTheUpgrade() throws Exception {
        String email = Fw.signedIn();
        Fw.addTracker(email, "00A1B2C3", "C0:FF:EE:A1:B2:C3", "1.0.0", "1.1.0");
        Fw.addTracker(email, "00A1B2C4", "C0:FF:EE:A1:B2:C4", "1.1.0", "1.1.0");
        MainActivity main = Fw.mainScreen("00A1B2C3");
        Fw.until("the grid shows the second tracker", () -> Grid.position("00A1B2C4") >= 0);

        int shown = ShadowDialog.getShownDialogs().size();
        MapPathActivity screen = open(main, "00A1B2C4");
        assertEquals("up to date, no prompt", shown, ShadowDialog.getShownDialogs().size());
        screen.finish();

        screen = open(main, "00A1B2C3");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertTrue(message.getText().toString().contains("1.1.0"));
        Fw.forgetStarted(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(FwUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("00A1B2C3", upgrade.getStringExtra("tracMoInfo"));
        assertEquals(0, upgrade.getIntExtra("G3SelectMode", -1));
        screen.finish();

        open(main, "00A1B2C3").finish();
        assertEquals("not again the same day", shown + 1, ShadowDialog.getShownDialogs().size());

        // a day later it asks again
        FirmwareUpgradeUtils.saveUpgradeShowTime(main, new FwUpgradeShowTimeVO("00A1B2C3", System.currentTimeMillis() - 25 * 3600_000L));
        open(main, "00A1B2C3");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    private static MapPathActivity open(MainActivity main, String id) {
        Intent intent = Fw.tapTile(main, id);
        assertEquals(MapPathActivity.class.getName(), intent.getComponent().getClassName());
        MapPathActivity screen = Robolectric.buildActivity(MapPathActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}

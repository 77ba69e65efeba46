/*
 * Drives ListActivity as the transmit-power picker and checks the intent it sends on to
 * AddG3Activity. Each test opens the list with extra 5 and a tracker id, reads the rows through
 * the adapter, picks a row, presses save and inspects the activity started for result. The first
 * test also passes the current power and a product, then checks the ticked row and the extras
 * carried through. The second leaves those out, checks the select mode that results and checks
 * that a cancelled step keeps the list open.
 */
package com.norterix.tracmo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransmitPowerTest {

    @Test
    public void aPickedPowerGoesToTheTrackerStep() {
        // Entry 4 of the power table; since entries 2 and 3 are left out of the rows, entry 4
        // lands on row 2, which is why row 2 is expected ticked below.
        byte current = AdvSettingActivity.powerLevels.get(4);
        Intent open = new Intent(TracMoApp.getInstance(), ListActivity.class)
                .putExtra("extra", 5).putExtra("extra_string", "0A0B0C71").putExtra("key_extra_power", current)
                .putExtra("G3Product", "Cubitag").putExtra("extra_id", 0);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.list1);

        // the table without its entries 2 and 3, the current power ticked
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) labels.add(label(rows, i));
        assertEquals(List.of(list.getString(R.string.power_level_max), list.getString(R.string.power_level_high),
                list.getString(R.string.power_level_low), list.getString(R.string.power_level_min)), labels);
        // getView with a null convertView builds a fresh row, so the tick reflects the adapter's
        // current selection rather than a recycled view.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.img_check).getVisibility());
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.img_check).getVisibility());
        assertTrue(list.findViewById(R.id.btn_save).isEnabled());

        // Picking row 0 moves the tick there; the save then sends power byte 1 and asks for
        // AddG3Activity with request code 33.
        rows.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.img_check).getVisibility());
        list.findViewById(R.id.btn_save).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(33, forResult.requestCode);
        Intent step = forResult.intent;
        assertEquals(AddG3Activity.class.getName(), step.getComponent().getClassName());
        assertTrue(step.getBooleanExtra("extra", false));
        assertEquals((byte) 1, step.getByteExtra("key_extra_power", (byte) 0));
        // The tracker id given as extra_string comes back as G3MajorMinorId, and extra_id 0 comes
        // back as G3SelectMode.
        assertEquals("0A0B0C71", step.getStringExtra("G3MajorMinorId"));
        assertEquals("Cubitag", step.getStringExtra("G3Product"));
        assertEquals(0, step.getIntExtra("G3SelectMode", -1));
    }

    @Test
    public void withoutAModeTheStepTakesStandardModeAndBackingOutKeepsTheList() {
        Intent open = new Intent(TracMoApp.getInstance(), ListActivity.class)
                .putExtra("extra", 5).putExtra("extra_string", "0A0B0C72");
        ListActivity list = Robolectric.buildActivity(ListActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.list1);
        rows.performItemClick(null, 3, 3);
        rows.getAdapter().getView(3, null, rows);
        list.findViewById(R.id.btn_save).performClick();
        Intent step = shadowOf(list).getNextStartedActivityForResult().intent;
        // With no extra_id in the opening intent, G3SelectMode comes out as 3.
        assertEquals(3, step.getIntExtra("G3SelectMode", -1));
        // backing out of the tracker step leaves the list open
        shadowOf(list).receiveResult(step, Activity.RESULT_CANCELED, null);
        assertFalse(list.isFinishing());
    }

    /**
     * Reads the label at position from a freshly built adapter view, so it shows what the adapter
     * would render now.
     */
    static String label(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.txt_item)).getText().toString();
    }
}

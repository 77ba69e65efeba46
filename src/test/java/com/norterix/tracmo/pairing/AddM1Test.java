package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.Grid.position;
import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.M1Activity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.station.StationSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import io.paperdb.Paper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import standin.cloud.Stations;
import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class AddM1Test {

    /**
     * RxJavaPlugins handlers are global, so resetting keeps the main-thread override from leaking
     * into later tests.
     */
    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /** The Stations scan for items near them; one found is added to the account and named next. */
    @Test
    public void anItemAStationFoundIsAdded() throws Exception {
        // the screen's delays run on the main looper's clock
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.mainThread());
        String email = email("m1");
        StandInCloud.signIn(email, "secret-1");
        StandInBle.install();
        // The beacon is placed under the id derived from the same MAC, so it belongs to the
        // Station bound here.
        StationSupport.INSTANCE.boundStation("AA:BB:CC:00:11:22", "Hall", 25.03, 121.56, "Hall street 1");
        StandInCloud.get().pairing().placeBeacon(Stations.idOf("AA:BB:CC:00:11:22"), "D0:11:22:33:44:55", "Keys");
        MainActivity main = mainScreen();
        main.<android.widget.GridView>findViewById(R.id.dynamic_grid).performItemClick(null, buttonPosition(0), 0);
        AddPortalActivity portal = next(main, AddPortalActivity.class);
        // Polls the Paper book until one Station is saved under "SavedT4"; the empty default list
        // keeps the size at 0 until then.
        until("the Stations are fetched", () -> Paper.book().read("SavedT4", new ArrayList<>()).size() == 1);
        tapRow(portal.findViewById(R.id.rvItems), 3);
        Intent open = shadowOf(portal).getNextStartedActivity();
        assertEquals(M1Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("M1-mode", open.getStringExtra("extra"));
        M1Activity m1 = show(M1Activity.class, open);

        RecyclerView list = m1.findViewById(R.id.recyclerView);
        // Before the scan, the empty-list notice must be showing.
        until("the empty list shows", () -> m1.findViewById(R.id.txt_no_m1).getVisibility() == View.VISIBLE);
        m1.findViewById(R.id.btnScanNear).performClick();
        until("the item is listed", () -> list.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder item = row(list, 0);
        assertEquals("Keys", ((TextView) item.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("D0:11:22:33:44:55", ((TextView) item.itemView.findViewById(R.id.mac)).getText().toString());
        // The row's Station field carries the Station's name, "Hall".
        assertTrue(((TextView) item.itemView.findViewById(R.id.t4)).getText().toString().contains("Hall"));

        // The toggle adds the item. The editor opens flagged as a newly added M1, the cloud owner
        // becomes the signed-in email, and the device takes grid position 0.
        item.itemView.findViewById(R.id.toggleButton).performClick();
        Intent naming = started(m1);
        assertEquals(EditActivity.class.getName(), naming.getComponent().getClassName());
        assertTrue(naming.getBooleanExtra("NewlyAddedM1", false));
        assertEquals(email, StandInCloud.get().devices().owner("D0:11:22:33:44:55"));
        assertEquals(0, position("D0:11:22:33:44:55"));
    }
}

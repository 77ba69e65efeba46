/*
 * Opens the Cubitag add screen with no tracker around and drives its one-minute timeout with a
 * TestScheduler. At 59 seconds no sheet is shown; past 60 the help sheet opens. Its first button
 * opens the product's tutorial URL, and a sheet rebuilt from the same arguments opens the same
 * URL. Its third button finishes the add screen.
 */
package com.norterix.tracmo.pairing;

import static com.norterix.tracmo.pairing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.ui.HelpBottomSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LoopingValueAnimator.class)
public class NoTrackerAnswersTest {

    /**
     * Clears the TestScheduler override, since RxJavaPlugins handlers are global.
     */
    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    /** No tracker is seen: after a minute the help sheet opens, with the tutorial of the product. */
    @Test
    public void theHelpSheetOpensAfterAMinuteWithoutATracker() throws Exception {
        // With the TestScheduler as the computation scheduler, the timeout moves only when the
        // clock is advanced.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        StandInCloud.signIn(email("none"), "secret-1");
        StandInBle.install();
        Intent open = new Intent(TracMoApp.getInstance(), AddG3Activity.class)
                .putExtra("G3Product", "Cubitag").putExtra("G3SelectMode", 3).putExtra("NewAddDeviceTag", true);
        AddG3Activity add = show(AddG3Activity.class, open);

        // After 59 seconds plus half a second of main-looper time the sheet must still be absent.
        // Two more seconds take the total to 61, past the minute.
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(helpSheet(add));
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        until("the help sheet opens", () -> helpSheet(add) != null);
        Fragment sheet = helpSheet(add);
        sheet.requireView().findViewById(R.id.btn1).performClick();
        assertEquals("https://tutorials.example/tutorial/tag", shadowOf(add).getNextStartedActivity().getDataString());
        // made again from its saved arguments, as after a rotation, it opens the same tutorial
        Fragment again = add.getSupportFragmentManager().getFragmentFactory().instantiate(add.getClassLoader(), HelpBottomSheet.class.getName());
        again.setArguments(sheet.getArguments());
        ((HelpBottomSheet) again).showNow(add.getSupportFragmentManager(), "again");
        again.requireView().findViewById(R.id.btn1).performClick();
        assertEquals("https://tutorials.example/tutorial/tag", shadowOf(add).getNextStartedActivity().getDataString());
        // The tutorial button leaves the add screen running; only the third button finishes it.
        assertFalse(add.isFinishing());
        sheet.requireView().findViewById(R.id.btn3).performClick();
        assertTrue(add.isFinishing());
    }

    /**
     * Counts only a HelpBottomSheet whose view exists, so a sheet that is added but not yet shown
     * reads as null.
     */
    private static Fragment helpSheet(AddG3Activity add) {
        return add.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HelpBottomSheet && f.getView() != null).findFirst().orElse(null);
    }
}

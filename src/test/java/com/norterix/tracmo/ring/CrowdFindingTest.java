/*
 * Checks crowd finding: when the background scan sees a tracker that the account does not hold,
 * this phone's location is uploaded for it. Play Services' fused location is replaced by a shadow
 * that serves a fixed point and counts what it serves. RxJava's computation scheduler is swapped
 * for a TestScheduler before the service starts, so the 3-minute upload timer moves only when the
 * test advances it. The handler is reset after each test.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.gson.JsonObject;
import com.norterix.tracmo.StandInCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Maybe;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.devices.StandInTracker;

/** A tracker of someone else seen by the background scan gets this phone's location uploaded for it every 3 minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrowdFindingTest.ShadowFusedLocation.class)
public class CrowdFindingTest {

    /** The phone's fused location provider (Play Services, absent here): a fixed last location. */
    @Implements(className = "com.patloew.rxlocation.FusedLocation")
    public static class ShadowFusedLocation {
        /**
         * This counter is static and lives for the JVM, so tests compare against a snapshot rather
         * than zero.
         */
        static final AtomicInteger served = new AtomicInteger();

        @Implementation
        protected Maybe<Location> lastLocation() {
            Location here = new Location("fused");
            here.setLatitude(25.0478);
            here.setLongitude(121.5319);
            here.setAccuracy(12);
            // The counter is bumped after the value is delivered, so a rise means the app received
            // a location.
            return Maybe.just(here).doAfterSuccess(l -> served.incrementAndGet());
        }
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void anUnknownTrackerSeenByTheScanGetsThePhonesLocationUploaded() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Installed before the service starts, so that the service's timers are built on the
        // virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Tag tag = Tag.signedIn("53AB34CD").start();
        Tag.until("the service knows the account's tracker", () -> tag.tracMo() != null);
        // Snapshot taken before the stranger appears, so only reads caused by it count.
        int served = ShadowFusedLocation.served.get();
        StandInTracker stranger = tag.ble.addTracker("5A5B5C5D");
        Tag.until("the scan takes the phone's location for the stranger", () -> ShadowFusedLocation.served.get() > served);

        // Moves the virtual clock past the 3-minute interval, which triggers the upload.
        clock.advanceTimeBy(3, TimeUnit.MINUTES);
        Tag.until("the cloud keeps the location", () -> !StandInCloud.get().locations().logs(stranger.getId()).isEmpty());
        List<JsonObject> logs = StandInCloud.get().locations().logs(stranger.getId());
        assertEquals(1, logs.get(0).get("reason_code").getAsInt());
        // The uploaded coordinates are exactly the shadow's fixed point.
        assertEquals(25.0478, logs.get(0).get("gps_latitude").getAsDouble(), 1e-9);
        assertEquals(121.5319, logs.get(0).get("gps_longitude").getAsDouble(), 1e-9);
    }
}

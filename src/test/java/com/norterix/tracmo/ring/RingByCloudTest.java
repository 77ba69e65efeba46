/*
 * Calls the cloud service's ring and crowd search methods for an unconnected tracker and waits for
 * each callback's result. After each call it checks the device record StandInCloud holds. Signing
 * in as another account then shows that ringing someone else's tracker is refused.
 */
package com.norterix.tracmo.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The device screen's calls when the tracker is not connected: ring through the cloud, crowd search on and off. */
@RunWith(RobolectricTestRunner.class)
public class RingByCloudTest {

    @Test
    public void ringAndCrowdSearchGoThroughTheCloudAndOnlyForTheOwnersDevice() throws Exception {
        Tag tag = Tag.signedIn("62AB34CD");
        String id = tag.tracker.getId();
        // Each call gets its own AtomicReference, filled by its callback and read through
        // StandInCloud.await, so one result is never read in place of another.
        AtomicReference<Boolean> ring = new AtomicReference<>();
        TracMoApp.getInstance().cloudService.ringDevice(id, true, (ok, r) -> ring.set(ok));
        assertTrue(StandInCloud.await(ring));
        assertTrue(StandInCloud.get().devices().get(id).get("ringing").getAsBoolean());

        AtomicReference<Boolean> lost = new AtomicReference<>();
        // Crowd search on sets crowd_search_status to lost; turning it off below sets it back to
        // none.
        TracMoApp.getInstance().cloudService.updateCrowdSearch(id, true, (ok, r) -> lost.set(ok));
        assertTrue(StandInCloud.await(lost));
        assertEquals("lost", StandInCloud.get().devices().get(id).get("crowd_search_status").getAsString());
        AtomicReference<Boolean> found = new AtomicReference<>();
        TracMoApp.getInstance().cloudService.updateCrowdSearch(id, false, (ok, r) -> found.set(ok));
        assertTrue(StandInCloud.await(found));
        assertEquals("none", StandInCloud.get().devices().get(id).get("crowd_search_status").getAsString());

        // another account's tracker can't be rung
        Tag.signedIn("63AB34CD");
        AtomicReference<Boolean> refused = new AtomicReference<>();
        // The first tracker's id is reused under the second signed-in account, so this callback
        // must report failure.
        TracMoApp.getInstance().cloudService.ringDevice(id, true, (ok, r) -> refused.set(ok));
        assertFalse(StandInCloud.await(refused));
    }
}

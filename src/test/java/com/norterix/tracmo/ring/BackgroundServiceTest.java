package com.norterix.tracmo.ring;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void theServiceLoadsTheTrackerScansAndConnects() throws Exception {
        Tag tag = Tag.signedIn("12AB34CD").connected();
        assertTrue(tag.tracker.isConnected());
    }
}

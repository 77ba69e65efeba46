/*
 * Toggles the app's LE Coded PHY flag around one tracker: without it, long range set before
 * connecting is turned off; with it, a tracker event's level is saved under the tracker's id.
 */
package com.norterix.tracmo.ring;

import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.TracMoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BT5 long range is turned off on phones without LE Coded PHY; on others its level is kept. */
@RunWith(RobolectricTestRunner.class)
public class LongRangeTest {

    @Test
    public void longRangeIsAbortedWithoutCodedPhyAndItsLevelIsStoredWithIt() throws Exception {
        TracMoApplication.Companion.setLeCodedPhySupported(false);
        Tag tag = Tag.signedIn("71AB34CD");
        tag.tracker.setLongRange(true);
        tag.connected();
        Tag.until("long range is aborted", () -> !tag.tracker.isLongRange());

        TracMoApplication.Companion.setLeCodedPhySupported(true);
        // With support back on, the test expects this event to leave level 2 in the data store.
        tag.tracker.sendEvent((byte) 0x04, (byte) 0x07, (byte) 0x02);
        Tag.until("the level is stored", () -> TracMoApp.getInstance().dataStore.getLongRangeState(tag.tracker.getId()) == 2);
    }
}

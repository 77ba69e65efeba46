/*
 * Follows the invited account from a sharing push to acceptance. Sharing.twoInvitations prepares
 * two pending invitations, Sharing.fromPush opens ShareActivity for one of them, and accept is
 * clicked once the sharer's details have loaded. After that, the cloud, the local row, the grid
 * tile and TracManager all treat the tracker as accepted, and EditActivity is started with
 * G3NewShare set. A fresh read of the main screen then keeps the tracker as shared_from and no
 * longer pending.
 */
package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.ShareActivity;
import com.norterix.tracmo.bluetooth.TracManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The invited side: the "sharing" push opens the invitation, which is accepted. */
@RunWith(RobolectricTestRunner.class)
public class ShareAcceptTest {

    /**
     * The cast means the id must name a TextView on the screen.
     */
    private static String text(ShareActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theInvitedAcceptsAndTheTrackerIsTheirsToWatch() throws Exception {
        String owner = "lender@example.com", me = "borrower@example.com";
        Sharing.twoInvitations(owner, me, "0003000A", "0003000B");
        // Before acceptance the tile is pending, and the local row is already marked shared_from.
        assertTrue(Sharing.tile("0003000A").isPending);
        assertEquals("shared_from", Sharing.row("0003000A").sharedState);

        ShareActivity screen = Sharing.fromPush("0003000A");
        // The accept button turns visible only once the share details have loaded, so the text
        // checks come after this wait.
        Idle.until("who shares it", () -> screen.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE);
        assertEquals("Keys", text(screen, R.id.txt_name1));
        assertEquals(owner, text(screen, R.id.txt_shared_name));
        assertEquals(screen.getString(R.string.invitation_content_from, owner, "Keys"), text(screen, R.id.txt_shared));
        assertEquals(screen.getString(R.string.decline), text(screen, R.id.btn_bottom));

        screen.findViewById(R.id.btn_accept).performClick();
        Idle.until("accepted", () -> screen.isFinishing());
        // The cloud now lists exactly one account for this tracker, the invited one, with false as
        // its value.
        assertEquals(Map.of(me, false), StandInCloud.get().devices().sharedWith("0003000A"));
        assertFalse(Sharing.row("0003000A").isPending);
        assertFalse(Sharing.tile("0003000A").isPending);
        // Once accepted, the tracker is known to TracManager.
        assertNotNull(TracManager.getInstance().getByMajorMinor("0003000A"));
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("G3NewShare", false));

        // the main screen, read again, keeps it as an accepted shared tracker
        Sharing.mainScreen("0003000A");
        assertFalse(Sharing.tile("0003000A").isPending);
        assertEquals("shared_from", Sharing.tile("0003000A").sharedState);
    }
}

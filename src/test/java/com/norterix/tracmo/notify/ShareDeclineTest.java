/*
 * Covers the invited side turning shares down. One of two invitations is declined from its push.
 * The other is accepted, and later removed from ShareActivity opened through the tracker's editor,
 * after a confirmation dialog. After each step the test waits until Grid.position no longer finds
 * the tracker, then checks that the cloud lists nobody for it and that no local row is left. After
 * the removal it also checks that TracManager no longer knows the tracker.
 */
package com.norterix.tracmo.notify;

import com.norterix.tracmo.Grid;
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

/** The invited side: an invitation declined, and an accepted share removed later. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeclineTest {

    @Test
    public void theInvitedDeclinesOneAndLaterRemovesTheOther() throws Exception {
        Sharing.twoInvitations("giver@example.com", "taker@example.com", "0003000C", "0003000D");

        ShareActivity screen = Sharing.fromPush("0003000D");
        Idle.until("who shares it", () -> screen.findViewById(R.id.btn_bottom).getVisibility() == View.VISIBLE);
        // On an invitation, btn_bottom carries the decline label, as ShareAcceptTest checks.
        screen.findViewById(R.id.btn_bottom).performClick();
        Idle.until("declined", () -> Grid.position("0003000D") < 0);
        // Declining takes the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StandInCloud.get().devices().sharedWith("0003000D").isEmpty());
        assertNull(Sharing.row("0003000D"));

        ShareActivity invitation = Sharing.fromPush("0003000C");
        Idle.until("who shares it", () -> invitation.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE);
        invitation.findViewById(R.id.btn_accept).performClick();
        // Sharing.row must return a row here, because accepting keeps the local row and only
        // clears its pending flag.
        Idle.until("accepted", () -> !Sharing.row("0003000C").isPending);

        // later, from the tracker's editor: the sharing row, "remove sharing", confirmed
        ShareActivity shared = Sharing.fromEditor("0003000C");
        Idle.until("who shares it", () -> shared.findViewById(R.id.btn_remove).getVisibility() == View.VISIBLE);
        // On a share that is already accepted, the accept button stays hidden and remove is
        // offered in its place.
        assertEquals(View.GONE, shared.findViewById(R.id.btn_accept).getVisibility());
        shared.findViewById(R.id.btn_remove).performClick();
        // The removal goes ahead only after the dialog's positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Idle.until("removed", () -> Grid.position("0003000C") < 0);
        assertTrue(StandInCloud.get().devices().sharedWith("0003000C").isEmpty());
        assertNull(TracManager.getInstance().getByMajorMinor("0003000C"));
        assertNull(Sharing.row("0003000C"));
    }
}

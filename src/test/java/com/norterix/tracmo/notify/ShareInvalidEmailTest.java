/*
 * Tests how the owner's share screen checks an address. With a signed-in owner and one tracker,
 * ShareActivity is opened from the editor. Malformed addresses are entered and then either sent or
 * confirmed with the keyboard's done action, and each one must show the error view without a newer
 * dialog appearing. A well-formed address that has no account is then sent, and the test waits for
 * a dialog from the cloud naming it. No share may be recorded, neither on the screen, in the local
 * row, nor in the cloud.
 */
package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.StandInBle;

/** An invitation address that is not an e-mail address is refused on the phone; one with no account, by the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ShareInvalidEmailTest {

    @Test
    public void anAddressThatIsNoEmailIsRefusedBeforeAnyCall() throws Exception {
        String owner = "careful@example.com";
        StandInCloud.signIn(owner, "secret-7");
        Sharing.tracker(StandInBle.install(), owner, "0004000A", "Keys");
        Sharing.mainScreen("0004000A");
        ShareActivity screen = Sharing.fromEditor("0004000A");
        // Waits for rvShareList before the screen's other views are used.
        Idle.until("the list of people", () -> screen.findViewById(ViewIds.rvShareList) != null);
        EditText email = screen.findViewById(R.id.edit_email).findViewById(R.id.edittxt);
        View error = screen.findViewById(R.id.txt_error);
        View send = screen.findViewById(R.id.ivSendInvitation);

        // Keeps the latest dialog as a reference. If a send went out, a newer dialog would replace
        // it, so assertSame shows that each bad address was stopped on the phone.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Four malformed inputs: a domain with no dot, a space where the @ should be, nothing
        // before the @, and an empty string.
        for (String bad : new String[]{"friend@example", "friend example.com", "@example.com", ""}) {
            email.setText(bad);
            send.performClick();
            assertEquals(bad, View.VISIBLE, error.getVisibility());
            assertSame(bad, progress, ShadowDialog.getLatestDialog());
            // The error is hidden again so that each next input has to show it anew.
            error.setVisibility(View.GONE);
        }
        // the keyboard's "done" checks it too, and a good address clears the warning
        email.setText("friend@example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A good address hides the warning on done without sending anything, so the cloud still
        // lists no share.
        email.setText("friend@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(StandInCloud.get().devices().sharedWith("0004000A").isEmpty());

        // a well-formed address with no account behind it goes out, and the cloud's refusal is shown
        send.performClick();
        Idle.until("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString().contains("friend@example.com"));
        // After the refusal the list of people is still empty, and the local row's sharedState
        // stays none.
        assertEquals(0, ((RecyclerView) screen.findViewById(ViewIds.rvShareList)).getAdapter().getItemCount());
        assertEquals("none", Sharing.row("0004000A").sharedState);
        assertTrue(StandInCloud.get().devices().sharedWith("0004000A").isEmpty());
    }
}

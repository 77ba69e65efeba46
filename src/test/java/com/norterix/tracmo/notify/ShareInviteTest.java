package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class ShareInviteTest {

    /** The tracker's editor, and its sharing row: the screen it opens. */
    private static ShareActivity openSharing(String id) {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("extra", 1).putExtra("position", Sharing.position(id));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.btn_2).performClick();
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, share).setup().get();
    }

    private static RecyclerView people(ShareActivity screen) {
        Idle.until("the list of people", () -> screen.findViewById(ViewIds.rvShareList) != null
                && ((RecyclerView) screen.findViewById(ViewIds.rvShareList)).getAdapter() != null);
        return screen.findViewById(ViewIds.rvShareList);
    }

    @Test
    public void theOwnerInvitesByEmailSeesWhoItIsSharedWithAndRemovesThem() throws Exception {
        StandInCloud.signIn("friend@example.com", "secret-5");
        String owner = "owner@example.com";
        StandInCloud.signIn(owner, "secret-5");
        Sharing.tracker(StandInBle.install(), owner, "0002000A", "Keys");
        Sharing.mainScreen("0002000A");

        ShareActivity screen = openSharing("0002000A");
        RecyclerView list = people(screen);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        EditText email = screen.findViewById(R.id.edit_email).findViewById(R.id.edittxt);
        email.setText("Friend@Example.com");
        screen.findViewById(R.id.ivSendInvitation).performClick();
        Idle.until("the invited one listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(Map.of("friend@example.com", true), StandInCloud.get().devices().sharedWith("0002000A"));
        assertEquals("shared_to", Sharing.row("0002000A").sharedState);
        assertTrue(Sharing.row("0002000A").isPending);
        assertEquals("", email.getText().toString());

        // opened again, the list comes from the cloud: the friend, still waiting
        screen = openSharing("0002000A");
        RecyclerView again = people(screen);
        Idle.until("the list read", () -> again.getAdapter().getItemCount() == 1);
        View friend = Sharing.item(again, 0);
        assertEquals("friend@example.com", ((TextView) friend.findViewById(ViewIds.tvName)).getText().toString());
        assertEquals(screen.getString(R.string.waiting), ((TextView) friend.findViewById(ViewIds.tvShareStatus)).getText().toString());

        // removed after a confirmation
        friend.findViewById(ViewIds.ivRemoveShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(0, again.getAdapter().getItemCount());
        Idle.until("the share removed", () -> StandInCloud.get().devices().sharedWith("0002000A").isEmpty());
    }
}

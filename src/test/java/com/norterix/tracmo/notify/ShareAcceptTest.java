package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class ShareAcceptTest {
    private static final String OWNER = "lender@example.com";
    private String me;

    /** The "sharing" push for the device, and the screen its notification opens. */
    private static ShareActivity fromPush(String id) {
        PushMessagesTest.push("{\"type\":\"sharing\",\"subject\":\"Sharing\",\"message\":\"Shared " + id + "\",\"device_id\":\"" + id + "\",\"unread_count\":1}");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (("Shared " + id).equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                Intent open = shadowOf(n.contentIntent).getSavedIntent();
                return Robolectric.buildActivity(ShareActivity.class, open).setup().get();
            }
        }
        throw new AssertionError("no notification for " + id);
    }

    private static String text(ShareActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Two trackers of another account shared with this one and not yet accepted, on the main screen. */
    private MainActivity twoInvitations(String me, String keys, String bag) throws Exception {
        this.me = me;
        StandInCloud.signIn(me, "secret-6");
        StandInCloud.signIn(OWNER, "secret-6");
        StandInBle ble = StandInBle.install();
        Sharing.tracker(ble, OWNER, keys, "Keys");
        Sharing.tracker(ble, OWNER, bag, "Bag");
        Sharing.shareOnCloud(OWNER, keys, me);
        Sharing.shareOnCloud(OWNER, bag, me);
        StandInCloud.signIn(me, "secret-6");
        MainActivity main = Sharing.mainScreen(keys, bag);
        assertTrue(Sharing.tile(keys).isPending);
        assertEquals("shared_from", Sharing.row(keys).sharedState);
        return main;
    }


    @Test
    public void theInvitedDeclinesOneAndLaterRemovesTheOther() throws Exception {
        twoInvitations("taker@example.com", "0003000C", "0003000D");

        ShareActivity screen = fromPush("0003000D");
        Idle.until("who shares it", () -> screen.findViewById(R.id.btn_bottom).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_bottom).performClick();
        Idle.until("declined", () -> Sharing.position("0003000D") < 0);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StandInCloud.get().devices().sharedWith("0003000D").isEmpty());
        assertNull(Sharing.row("0003000D"));

        fromPush("0003000C").findViewById(R.id.btn_accept).performClick();
        Idle.until("accepted", () -> !Sharing.row("0003000C").isPending);

        // later, from the tracker's editor: the sharing row, "remove sharing", confirmed
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("extra", 1).putExtra("position", Sharing.position("0003000C"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.btn_2).performClick();
        ShareActivity shared = Robolectric.buildActivity(ShareActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        Idle.until("who shares it", () -> shared.findViewById(R.id.btn_remove).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shared.findViewById(R.id.btn_accept).getVisibility());
        shared.findViewById(R.id.btn_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Idle.until("removed", () -> Sharing.position("0003000C") < 0);
        assertTrue(StandInCloud.get().devices().sharedWith("0003000C").isEmpty());
        assertNull(TracManager.getInstance().getByMajorMinor("0003000C"));
    }
}

/*
 * Checks deleting from the notification history. Five notifications are added in the cloud for a
 * signed-in account, and NotificationActivity is opened through the main screen's tile. Two rows
 * are picked in select mode and deleted, and then the rest are deleted through a confirmation
 * dialog. After each step the test waits with Idle.until, either for the adapter's item count or
 * for the list the cloud stores, because both change only after the cloud answers.
 */
package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationDeleteTest {

    @Test
    public void selectedNotificationsAndThenAllAreDeleted() throws Exception {
        // as on Android 14: a receiver registered without saying who may reach it is refused
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        String email = "deleting@example.com";
        StandInCloud.signIn(email, "secret-2");
        CloudServer cloud = StandInCloud.get();
        // Notifications are added in order 1 to 5, so Subject 5 is the newest. The screen lists
        // the newest first, and the later position checks rely on that order.
        for (int i = 1; i <= 5; i++) cloud.notifications().add(email, NotificationHistoryTest.note("Subject " + i, "Message " + i));

        // The 5 is the unread count the tile must show before it is tapped, since all five seeded
        // notifications are unread.
        NotificationActivity screen = NotificationHistoryTest.openFromMainScreen(5);
        Idle.until("the list", () -> screen.getItemAdapter().getAdapterItemCount() == 5);
        RecyclerView list = screen.findViewById(ViewIds.list1);
        Button delete = screen.findViewById(ViewIds.btDeleteAll);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);

        // select mode: the newest and the third are picked and deleted
        toolbar.getMenu().performIdentifierAction(R.id.optionSelectDelete, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // With nothing picked, the button reads delete_all. Picking rows switches it to the delete
        // label, as the next check shows.
        assertEquals(screen.getString(R.string.delete_all), delete.getText().toString());
        // Position 0 is Subject 5 and position 2 is Subject 3, so the cloud should keep Subjects
        // 1, 2 and 4, and Subject 4 moves to the top of the screen's list.
        NotificationHistoryTest.tap(list, 0);
        NotificationHistoryTest.tap(list, 2);
        assertEquals(screen.getString(R.string.delete), delete.getText().toString());
        delete.performClick();
        Idle.until("the selected ones gone", () -> screen.getItemAdapter().getAdapterItemCount() == 3);
        List<String> left = cloud.accounts().notifications(email).stream().map(n -> n.get("subject").getAsString()).toList();
        assertEquals(List.of("Subject 1", "Subject 2", "Subject 4"), left);
        assertEquals("Subject 4", screen.getItemAdapter().getAdapterItem(0).getNotification().getSubject());
        // After the deletion the selection is empty again, so the label returns to delete_all.
        assertEquals(screen.getString(R.string.delete_all), delete.getText().toString());

        // nothing selected: the button deletes all after a confirmation, and the list is read again
        delete.performClick();
        // The confirmation's positive button hides the delete button at once, before the cloud has
        // answered, which is why the visibility is checked before the wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(View.GONE, delete.getVisibility());
        Idle.until("all gone", () -> cloud.accounts().notifications(email).isEmpty()
                && screen.getItemAdapter().getAdapterItemCount() == 0);
        // An emptied list leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}

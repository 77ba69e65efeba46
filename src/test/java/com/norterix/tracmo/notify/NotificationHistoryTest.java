/*
 * Tests the notification history from the main screen's tile to the taps on its rows.
 * Notifications are seeded in the cloud, and the main screen is built until its tile shows the
 * unread count. The tile's click then yields the intent that builds NotificationActivity. The test
 * checks four things: opening the history clears the stored unread count, the list loads a first
 * page and then the rest on scroll, rows are ordered newest first with a dot only on unread ones,
 * and a tap opens the map, a link or nothing. The helpers note, openFromMainScreen, tap and tile
 * are package-visible so the other tests here can reuse them.
 */
package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.DeviceInfo;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapNotiActivity;
import com.norterix.tracmo.activity.NotificationActivity;
import com.norterix.tracmo.util.ValueBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {

    /**
     * Builds the JSON of one mobile_alert notification as the cloud's notification store takes it.
     * Callers add fields to it, such as coordinates or an external link.
     */
    static JsonObject note(String subject, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "mobile_alert");
        o.addProperty("subject", subject);
        o.addProperty("message", message);
        o.addProperty("device_id", "0001000a");
        o.addProperty("locale", "en-us");
        return o;
    }

    @Test
    public void theTileOpensTheHistoryWhichPagesAndOpensTheMapOrTheLink() throws Exception {
        String email = "history@example.com";
        StandInCloud.signIn(email, "secret-1");
        CloudServer cloud = StandInCloud.get();
        // 12 notifications, the last 3 unread; the newest has a place, the one before a link
        for (int i = 1; i <= 12; i++) {
            JsonObject o = note("Subject " + i, "Message " + i);
            // Only the newest notification gets coordinates. They come back in the map intent as
            // the DeviceInfo's region and status.
            if (i == 12) {
                o.addProperty("gps_latitude", "25.03");
                o.addProperty("gps_longitude", "121.56");
            }
            if (i == 11) o.addProperty("external_link", "https://help.example/news");
            cloud.notifications().add(email, o);
            // After the ninth add, every notification stored so far (1 to 9) is marked read, which
            // leaves 10, 11 and 12 unread, matching the 3 passed to openFromMainScreen.
            if (i == 9) cloud.accounts().markNotificationsRead(email,
                    cloud.accounts().notifications(email).stream().map(n -> n.get("id").getAsString()).toList());
        }
        Context app = RuntimeEnvironment.getApplication();

        NotificationActivity screen = openFromMainScreen(3);
        // Once the history is open, the unread count kept in TCLOUD_SP reads 0, and the tile's
        // number follows it.
        assertEquals(0, app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getInt("notification_num", -1));
        assertEquals(0, tile().number);
        RecyclerView list = screen.findViewById(ViewIds.list1);
        // Waits for at least 10 items. Scrolling to position 9, the last of those 10, is what
        // makes the list fetch the rest, up to all 12.
        Idle.until("the first page", () -> screen.getItemAdapter().getAdapterItemCount() >= 10);
        list.scrollToPosition(9);
        Idle.until("the next page", () -> screen.getItemAdapter().getAdapterItemCount() == 12);
        List<com.norterix.tracmo.notification.NotificationItem> items = screen.getItemAdapter().getAdapterItems();
        assertEquals("Subject 12", items.get(0).getNotification().getSubject());
        assertEquals("Subject 1", items.get(11).getNotification().getSubject());
        // Rows are ordered newest first, so positions 0 to 2 hold Subjects 12, 11 and 10, the
        // three unread ones, and only those rows show a dot.
        for (int i = 0; i < 12; i++) assertEquals("dot on item " + i, i < 3, items.get(i).getShowDot());

        // a tap on the newest opens its place on the map, on the one before its link, else nothing
        tap(list, 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapNotiActivity.class.getName(), map.getComponent().getClassName());
        // The place travels as a DeviceInfo inside a ValueBinder under the t_object key, with the
        // latitude in region and the longitude in status.
        DeviceInfo where = (DeviceInfo) ((ValueBinder) map.getExtras().getBinder("t_object")).getValue();
        assertEquals("25.03", where.getRegion());
        assertEquals("121.56", where.getStatus());
        tap(list, 1);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://help.example/news", link.getDataString());
        // Subject 10 has neither a place nor a link, so no activity is started.
        tap(list, 2);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Opens the history as a tap on the main screen's notifications tile does, once it shows the unread count. */
    static NotificationActivity openFromMainScreen(int unread) {
        // setup() takes the activity through create, start and resume. Its reads from the cloud
        // arrive later on the looper, so the tile's count is awaited.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Idle.until("the unread count on the tile", () -> tile() != null && tile().number == unread);
        GridView grid = main.findViewById(R.id.dynamic_grid);
        // The tile's index in the grid adapter serves as the click position. The wait above
        // guarantees tile() is not null here.
        grid.performItemClick(null, TracMoApp.gridAdapter.getItems().indexOf(tile()), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        // The history is built from the very intent the main screen started, so it gets the same
        // extras.
        return Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
    }

    /**
     * Scrolls to the row and idles the main looper so the adapter binds it. It then measures and
     * lays the list out at 480 by 800 so that a view holder exists at that position before it is
     * clicked.
     */
    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns the notifications tile, the first grid item whose type is 0 and whose btnCode is 3.
     * It returns null before the grid adapter exists, or when no item matches.
     */
    static TObject tile() {
        if (TracMoApp.gridAdapter == null) return null;
        for (Object o : TracMoApp.gridAdapter.getItems()) {
            TObject t = (TObject) o;
            if (t.type == 0 && t.btnCode == 3) return t;
        }
        return null;
    }
}

/*
 * Exercises MainActivity's device grid against StandInCloud. Each test signs in an account, adds
 * devices to it, builds the activity and reads TracMoApp.gridAdapter through the tiles() encoding.
 * Helpers at the bottom drive the grid the way a finger would, with pulls, long-press drags and
 * item clicks, and pump the main looper, where cloud answers arrive; until() repeats that pumping
 * for a bounded time. Per-test ids come from the clock in ids(). The tracker service is kept in a
 * static field so that stopTracService can destroy it after each test. Several tests rebuild
 * MainActivity to check that order, removed tiles, added mode shortcuts and the hint setting
 * outlast a restart.
 */
package com.norterix.tracmo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AddPortalActivity;
import com.norterix.tracmo.activity.AppActivity;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.FrontActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.activity.MapViewActivity;
import com.norterix.tracmo.activity.NotificationActivity;
import com.norterix.tracmo.Station.activity.StationDisplayActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.MainSequenceStore;
import com.norterix.tracmo.event.IndexModel;
import com.norterix.tracmo.ui.CoverBadge;
import com.norterix.tracmo.ui.dynamicGrid.DynamicGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** The main screen (MainActivity and its grid) against the stand-in cloud, one test per behaviour. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Device ids are the test's own: the stand-in cloud lives as long as the test JVM. */
    private String TRACKER;
    private String PHONE;
    /**
     * Static while the other ids are per instance, because the static addDevice reads it; ids()
     * therefore has to run before any addDevice call.
     */
    private static String MAC;

    @org.junit.Before
    public void ids() {
        // Microseconds from nanoTime, taken modulo 1,000,000, so run lies in 0..999999. For
        // example, run = 703710 gives TRACKER "000ABCDE" and PHONE "phone-703710-1".
        long run = System.nanoTime() / 1000 % 1000000;
        TRACKER = String.format("%08X", run);
        PHONE = "phone-" + run + "-1";
        // The three low bytes of run become the last three MAC octets. Shift binds tighter than &,
        // so each term is (run >> n) & 0xff. For 703710 (0x0ABCDE) the MAC is C0:FF:EE:0A:BC:DE.
        MAC = String.format("C0:FF:EE:%02X:%02X:%02X", run >> 16 & 0xff, run >> 8 & 0xff, run & 0xff);
    }

    @Test
    public void theGridShowsTheAccountsDevicesAndShortcutsAfterSignIn() throws Exception {
        String email = "grid@example.com";
        StandInCloud.signIn(email, "secret-123");
        addDevice(email, TRACKER, "tracmo", "Keys");
        addDevice(email, PHONE, "mobile", "Pixel");
        startTracService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven tiles in all: the two devices plus the five shortcut buttons with codes 0 to 4.
        until(() -> tiles().size() == 7);

        // The devices come first, the phone (type 1) ahead of the tracker (type 2), followed by
        // the buttons in code order.
        assertEquals(List.of("1:" + PHONE + ":Pixel", "2:" + TRACKER + ":Keys", "0:0", "0:1", "0:2", "0:3", "0:4"), tiles());
        // Position 1 is the tracker, titled with its name. Position 3 is button code 1, titled
        // with the map view string.
        assertEquals("Keys", title(main, 1));
        assertEquals(main.getString(R.string.btn_map_view), title(main, 3));
        // Only the tracker is looked up; the service started above must have registered it under
        // its id.
        assertNotNull(TracManager.getInstance().getByMajorMinor(TRACKER));
    }

    @Test
    public void pullToRefreshFetchesTheMainListAgain() throws Exception {
        String email = "pull@example.com";
        StandInCloud.signIn(email, "secret-123");
        addDevice(email, PHONE, "mobile", "Pixel");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six tiles: the one phone and the five buttons.
        until(() -> tiles().size() == 6);
        // A device added elsewhere and one renamed: only a new fetch shows them.
        addDevice(email, PHONE + "b", "mobile", "Tablet");
        JsonObject rename = new JsonObject();
        rename.addProperty("name", "My Pixel");
        StandInCloud.get().devices().update(PHONE, rename);

        SwipeRefreshLayout refresh = main.findViewById(R.id.main_refresh);
        pullDown(refresh);
        // pullDown returns with the spinner already settled, so refreshing is true before the
        // cloud has answered.
        assertTrue(refresh.isRefreshing());
        // Waits for both the count and the spinner stopping, so the assertions read the grid only
        // after the refresh has finished.
        until(() -> tiles().size() == 7 && !refresh.isRefreshing());

        // The device added later is listed ahead of the older one, and the rename shows on the
        // existing tile.
        assertEquals(List.of("1:" + PHONE + "b:Tablet", "1:" + PHONE + ":My Pixel"), tiles().subList(0, 2));
        // A device the account no longer holds leaves the grid on the next pull.
        StandInCloud.get().devices().remove(PHONE + "b");
        pullDown(refresh);
        until(() -> tiles().size() == 6 && !refresh.isRefreshing());
        assertEquals("1:" + PHONE + ":My Pixel", tiles().get(0));

        // A sign-in the cloud no longer takes: the spinner stops and the sign-in choice opens.
        String token = main.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", null);
        // The token the app keeps under access_token in TCLOUD_SP is revoked on the cloud, so the
        // next pull is refused.
        StandInCloud.get().tokens().revoke(token);
        pullDown(refresh);
        // A refused pull finishes the activity, and the spinner must already be off by then.
        until(() -> main.isFinishing());
        assertFalse(refresh.isRefreshing());
        assertOpens(FrontActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theNotificationsTileShowsTheUnreadCountUntilTheyAreOpened() throws Exception {
        String email = "badge@example.com";
        StandInCloud.signIn(email, "secret-123");
        for (String id : new String[]{"n1", "n2", "n3"}) {
            JsonObject note = new JsonObject();
            note.addProperty("id", id);
            note.addProperty("message", "Keys left home");
            StandInCloud.get().accounts().addNotification(email, note);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Button code 3's position is found before the wait. The unread count arrives later from
        // the cloud as that TObject's number.
        int position = tiles().indexOf("0:3");
        until(() -> ((TObject) TracMoApp.gridAdapter.getItem(position)).number == 3);

        // badge() renders the tile afresh through getView, so it shows the adapter's current
        // number.
        CoverBadge badge = badge(main, position);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        Intent opened = tap(main, position);
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, opened).create();
        // With NotificationActivity created, pausing and resuming the main screen must refresh the
        // tile and hide the badge.
        controller.pause().resume();
        assertEquals(View.GONE, badge(main, position).getVisibility());
    }

    @Test
    public void editModeReordersAndRemovesTilesAndTheOrderIsKept() throws Exception {
        String email = "edit@example.com";
        StandInCloud.signIn(email, "secret-123");
        addDevice(email, PHONE, "mobile", "Pixel");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(() -> tiles().size() == 6);
        DynamicGridView grid = main.findViewById(R.id.dynamic_grid);

        // Long press on the phone, drag it onto the notifications tile, let go.
        drag(grid, 0, 4);
        // A long press followed by a move enters edit mode as part of the drag itself.
        assertTrue(grid.isEditMode());
        // The phone moved from position 0 to position 4. Buttons 0-3 shift up one place, and
        // button 4 stays last.
        List<String> moved = List.of("0:0", "0:1", "0:2", "0:3", "1:" + PHONE + ":Pixel", "0:4");
        assertEquals(moved, tiles());
        // In edit mode a tap opens nothing.
        assertNull(tap(main, 1));

        // The map view shortcut is removed after the confirmation; the add-device button has no delete icon.
        assertEquals(View.GONE, child(grid, 0).findViewById(R.id.item_delete).getVisibility());
        // Position 1 now holds button code 1, the map view shortcut, whose cell shows its delete
        // icon in edit mode.
        View delete = child(grid, 1).findViewById(R.id.item_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The dialog's positive button carries out the removal, and idle() lets the grid update
        // before edit mode is left.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        main.findViewById(R.id.main_edit).performClick();
        assertFalse(grid.isEditMode());
        // Button code 1 is gone and the remaining tiles keep the dragged order.
        List<String> kept = List.of("0:0", "0:2", "0:3", "1:" + PHONE + ":Pixel", "0:4");
        assertEquals(kept, tiles());
        // Full teardown, so that the next build has to restore the order from what was saved.
        controller.pause().stop().destroy();

        // The next start keeps that order, also once the main list is fetched again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before any wait on the cloud, so this order cannot come from a fresh fetch.
        assertEquals(kept, tiles());
        Object phone = TracMoApp.gridAdapter.getItem(3);
        // Position 3 holds the phone. The wait ends when the adapter holds a different object
        // there, which shows the list was fetched again and the grid rebuilt.
        until(() -> TracMoApp.gridAdapter.getItem(3) != phone);
        assertEquals(kept, tiles());

        // The phone's delete icon stops its tracking on the cloud and takes it off the grid for good.
        grid = main.findViewById(R.id.dynamic_grid);
        // Edit mode is turned on again, so that the phone's cell shows its delete icon.
        main.findViewById(R.id.main_edit).performClick();
        idle();
        // No dialog button is clicked after this device's delete icon.
        child(grid, 3).findViewById(R.id.item_delete).performClick();
        until(() -> tiles().size() == 4);
        assertEquals(List.of("0:0", "0:2", "0:3", "0:4"), tiles());
        // The phone must be gone both from the cloud and from MainSequenceStore, so a later start
        // cannot bring its tile back.
        assertNull(StandInCloud.get().devices().get(PHONE));
        assertFalse(MainSequenceStore.hasKey(PHONE, main));
    }

    @Test
    public void hintModeShowsAConnectedTrackersLastSeenTimeAndIsKept() throws Exception {
        String email = "hint@example.com";
        StandInCloud.signIn(email, "secret-123");
        addDevice(email, TRACKER, "tracmo", "Keys");
        JsonObject lastSeen = new JsonObject();
        // Last seen two hours ago (2 × 3,600,000 ms), which the tile must show as time_num "2".
        lastSeen.addProperty("scaned_at", System.currentTimeMillis() - 2 * 3600_000L);
        lastSeen.addProperty("reason_code", 3);
        lastSeen.addProperty("sender_device_id", "another-phone");
        JsonObject fields = new JsonObject();
        fields.add("last_location_info", lastSeen);
        StandInCloud.get().devices().update(TRACKER, fields);
        // Hint mode was turned on in an earlier session (the service then leaves the tracker unconnected).
        TracMoApp.getInstance().uiHelper.toggleHint();
        startTracService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> tiles().size() == 6);
        // The tracker is marked connected by hand, because the time cover is checked for a
        // connected tracker's tile.
        TracManager.getInstance().getByMajorMinor(TRACKER).setConnStatus(1);

        TextView state = main.findViewById(R.id.main_hint_state);
        assertEquals(main.getString(R.string.bt_monitor_on), state.getText().toString());
        assertEquals(main.getString(R.string.bt_is_off), ((TextView) main.findViewById(R.id.main_hint)).getText().toString());
        // tile() renders position 0 afresh, so the connection status set above is reflected in it.
        View tile = tile(main, 0);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.layout_cover).getVisibility());
        assertEquals("2", ((TextView) tile.findViewById(R.id.time_num)).getText().toString());

        // Turned off: a connected tracker's tile shows no time.
        state.performClick();
        // The click updates both labels at once, with no looper pass in between.
        assertEquals(main.getString(R.string.bt_monitor_off), state.getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.main_hint)).getText().toString());
        assertEquals(View.GONE, tile(main, 0).findViewById(R.id.layout_cover).getVisibility());

        // The next start keeps it off.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The setting is stored outside the activity, so the rebuilt screen reads it as off.
        assertFalse(TracMoApp.getInstance().uiHelper.isHintOn());
        assertEquals(main.getString(R.string.bt_monitor_off), ((TextView) main.findViewById(R.id.main_hint_state)).getText().toString());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        String email = "tiles@example.com";
        StandInCloud.signIn(email, "secret-123");
        addDevice(email, PHONE, "mobile", "Pixel");
        // The mode key in the "extra" extra must add a type 3 tile carrying that key.
        Intent withMode = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra", "scene-mode");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, withMode).setup().get();
        // Posting IndexModel(1) makes button code 5 appear, and posting IndexModel(0) at the end
        // removes it again.
        EventBus.getDefault().post(new IndexModel(1));
        idle();
        // Eight tiles: the phone, buttons 0 to 5, and the mode tile.
        until(() -> tiles().size() == 8);
        assertEquals(List.of("1:" + PHONE + ":Pixel", "0:0", "0:1", "0:2", "0:3", "0:4", "0:5", "3:scene-mode"), tiles());

        assertOpens(MapPathActivity.class, tap(main, 0));
        // tap() consumes the started intent, so the position extra is read from a second tap on
        // the same tile.
        assertEquals(0, tap(main, 0).getIntExtra("position", -1));
        assertOpens(AddPortalActivity.class, tap(main, 1));
        assertOpens(MapViewActivity.class, tap(main, 2));
        // Button code 2 opens no screen. It starts an ACTION_VIEW intent whose query carries the
        // language.
        Intent shop = tap(main, 3);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().startsWith("https://shop.example?lang="));
        assertOpens(NotificationActivity.class, tap(main, 4));
        assertEquals(4, tap(main, 4).getIntExtra("position", -1));
        assertOpens(AppActivity.class, tap(main, 5));
        assertOpens(StationDisplayActivity.class, tap(main, 6));
        // The mode tile opens ChooseTracActivity and passes its key on in the same extra.
        Intent mode = tap(main, 7);
        assertOpens(ChooseTracActivity.class, mode);
        assertEquals("scene-mode", mode.getStringExtra("extra"));
        main.findViewById(R.id.main_account).performClick();
        assertOpens(AccountActivity.class, shadowOf(main).getNextStartedActivity());

        // Without a Station the Station button goes again.
        EventBus.getDefault().post(new IndexModel(0));
        // idle() lets the grid change from the post settle before the check.
        idle();
        assertFalse(tiles().contains("0:5"));
    }

    @Test
    public void aShortcutSentInTheExtrasIsAddedOnceAndKept() throws Exception {
        String email = "extras@example.com";
        StandInCloud.signIn(email, "secret-123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();

        // As AppActivity sends them: a mode key (String) and the map view button (int 1).
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("extra", "webhook-mode"));
        // The same key is sent twice, and only one tile may result from it.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("extra", "webhook-mode"));
        // No devices here: the five buttons plus the one mode tile.
        assertEquals(List.of("0:0", "0:1", "0:2", "0:3", "0:4", "3:webhook-mode"), tiles());
        // Unknown keys add nothing.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("extra", "no-such-mode"));
        assertEquals(6, tiles().size());
        // The key is kept in MainSequenceStore, and that is what restores the tile after a
        // restart.
        assertTrue(MainSequenceStore.hasKey("webhook-mode", context));

        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new MainActivity built with no extras still shows the mode tile at position 5.
        assertEquals("3:webhook-mode", tiles().get(5));
    }

    @Test
    public void theMainScreenStartsTheTrackerService() throws Exception {
        StandInCloud.signIn("service@example.com", "secret-123");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first service recorded as started must be TracService; Robolectric only records it
        // and does not run it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(TracService.class.getName(), started.getComponent().getClassName());
    }

    // ---- steps ----

    private static org.robolectric.android.controller.ServiceController<TracService> service;

    /**
     * The service's Bluetooth work runs on Rx threads: it is stopped with the test, so none of it
     * reaches into the next test's application while that one is being made.
     */
    @org.junit.After
    public void stopTracService() {
        // Only tests that called startTracService have a service to stop. The field is reset so
        // the next test starts from null.
        if (service != null) {
            service.destroy();
            service = null;
            // 200 ms of looper time lets work posted by destroy run before the next test begins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The tracker service the app would be running (it registers the account's trackers). */
    static void startTracService() {
        // Starts with start id 1, and the controller is kept so that the @After method can destroy
        // it.
        service = Robolectric.buildService(TracService.class).create().startCommand(0, 1);
    }

    /** A 1x1 picture for the devices' photos, served by the stand-in (so no other host is asked). */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Uploads the photo with putFile and adds the device to the account on the cloud. Tracker
     * devices (app name "tracmo") also get the run's MAC and device_mode 3. Returns what the
     * cloud's addDevice returns.
     */
    static JsonObject addDevice(String email, String id, String appName, String name) {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("app_name", appName);
        fields.addProperty("name", name);
        fields.addProperty("photo", StandInCloud.get().putFile(PNG, "image/png", "png"));
        if (appName.equals("tracmo")) {
            fields.addProperty("mac_address", MAC);
            fields.addProperty("device_mode", 3);
        }
        return StandInCloud.get().devices().addDevice(email, fields);
    }

    /** The grid's tiles: "type:id:name" for devices, "0:btnCode" for shortcut buttons, "3:key" for modes. */
    static List<String> tiles() {
        List<String> out = new ArrayList<>();
        // Returns an empty list until gridAdapter is set.
        if (TracMoApp.gridAdapter == null) return out;
        for (Object o : TracMoApp.gridAdapter.getItems()) {
            TObject t = (TObject) o;
            // Type 0 tiles are encoded with their button code and type 3 tiles with their key.
            // Every other type keeps type, id and name, for example "2:000ABCDE:Keys".
            out.add(t.type == 0 ? "0:" + t.btnCode : t.type == 3 ? "3:" + t.id : t.type + ":" + t.id + ":" + t.name);
        }
        return out;
    }

    /** The tile's view as the grid draws it. */
    static View tile(MainActivity main, int position) {
        DynamicGridView grid = main.findViewById(R.id.dynamic_grid);
        // Passes no convertView, so the result is a new view built from the adapter's current
        // item, even for cells the grid has not laid out.
        return TracMoApp.gridAdapter.getView(position, null, grid);
    }

    /** The cell the grid shows for this position. */
    static View child(DynamicGridView grid, int position) {
        // Runs 50 ms of looper time first, so that pending layout places the cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts from the first visible cell, so the position is offset by
        // getFirstVisiblePosition.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static String title(MainActivity main, int position) {
        return ((TextView) tile(main, position).findViewById(R.id.item_title)).getText().toString();
    }

    static CoverBadge badge(MainActivity main, int position) {
        return find((ViewGroup) tile(main, position), CoverBadge.class);
    }

    /**
     * Depth-first search: each child is tested before its own children are searched. Returns null
     * if nothing matches.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the tile and returns the intent it started (null when it started none). */
    static Intent tap(MainActivity main, int position) {
        DynamicGridView grid = main.findViewById(R.id.dynamic_grid);
        // The adapter's id for the position is passed as the item id, as a real click would pass
        // it.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        // Returns null when the tap started nothing, for example in edit mode.
        return shadowOf(main).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A finger pulling the grid down past the refresh distance. */
    public static void pullDown(SwipeRefreshLayout refresh) {
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // Every event shares down time t, and the event times grow with y. The finger goes down at
        // y = 10, moves to 600 in 30 px steps (20 moves) and lifts at t + 700.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // One second of looper time lets the spinner's move animations run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The spinner moving into place ends in a draw pass, which Robolectric does not run: end it here.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            View child = refresh.getChildAt(i);
            // The spinner child is matched by simple name, and its onAnimationEnd is found and
            // called by reflection.
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                try {
                    java.lang.reflect.Method end = child.getClass().getMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                } catch (ReflectiveOperationException e) {
                    // If the method cannot be found or called, the test fails here.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Long press on one tile, move over another, let go. */
    static void drag(DynamicGridView grid, int from, int to) {
        // Cells are indexed from the first visible position, as in child().
        View start = grid.getChildAt(from - grid.getFirstVisiblePosition());
        View end = grid.getChildAt(to - grid.getFirstVisiblePosition());
        // The centre of each cell, in the grid's coordinates.
        float x0 = start.getLeft() + start.getWidth() / 2f, y0 = start.getTop() + start.getHeight() / 2f;
        float x1 = end.getLeft() + end.getWidth() / 2f, y1 = end.getTop() + end.getHeight() / 2f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding longer than the tap timeout plus the long-press timeout (plus 100 ms) makes the
        // press a long press, which is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The move stops half-way, then reaches the target's centre, and the finger lifts there.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or about 3 s passed (cloud answers come on it). */
    static void until(BooleanSupplier condition) {
        // At most 300 rounds of idle plus a 10 ms sleep, about 3 s. The condition is not asserted,
        // so a timeout only shows up in the caller's next assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs anything the final round posted.
        idle();
    }
}

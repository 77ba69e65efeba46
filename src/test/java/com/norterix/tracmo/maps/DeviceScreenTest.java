/*
 * Robolectric tests of MapPathActivity, the per-device screen reached by tapping a device's tile
 * on the main screen. A test calls open to sign in and add a device, posts sightings or readings,
 * then calls openScreen, which taps the tile, builds the activity with a FakeMap attached before
 * start and waits for the first pin. The controller, screen and map fields are shared by the
 * helpers and set again by each openScreen call. The tests cover the last place and day log, live
 * location answers, menus, the state line, signal trends, indoor maps and the periodic refresh,
 * and each ends with pause, stop and destroy.
 */
package com.norterix.tracmo.maps;

import static com.norterix.tracmo.maps.MapsSupport.postLocation;
import static com.norterix.tracmo.maps.MapsSupport.seenBy;
import static com.norterix.tracmo.maps.MapsSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AddG3Activity;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.event.TitledCount;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;

/** The device screen, opened from the device's tile on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class DeviceScreenTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * The sender id used for other-phone sightings, and the id whose pending pushes the first test
     * inspects.
     */
    private static final String ANNAS_PHONE = "anna@example.comPixel7";

    /**
     * Set by openScreen; every test destroys the activity through this controller at its end.
     */
    private ActivityController<MapPathActivity> controller;
    private MapPathActivity screen;
    private FakeMap map;

    /** Signs in, gives the account a device and opens the device's tile the way the main screen does. */
    private void open(String email, String id, String appName, String name) throws Exception {
        // The screen itself is only opened later by openScreen, so tests can post sightings in
        // between and have them present on first load.
        StandInCloud.signIn(email, "secret-123");
        MapsSupport.startService();
        MapsSupport.addDevice(email, id, appName, name, 0);
    }

    private void openScreen(String id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tapTile returns the intent the device's tile would start; the assertion fails early if
        // the tile led anywhere other than MapPathActivity.
        Intent intent = MapsSupport.tapTile(main, id);
        assertEquals(MapPathActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MapPathActivity.class, intent).create();
        screen = controller.get();
        // Attaching the map between create and start lets the screen place its pin during resume.
        map = MapsSupport.mapReady(screen);
        controller.start().resume().visible();
        // Waiting for the first pin means callers can read map.lastPin() without a null check.
        until(() -> map.lastPin() != null);
    }

    /** The next MainActivity the screen started, past others (such as the location-permission request). */
    private Intent startedMain() {
        // Each call to getNextStartedActivity consumes one intent, so the intents skipped here,
        // including ones without a component, are gone for later checks; an empty queue ends the
        // loop with null.
        for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) return i;
        }
        return null;
    }

    private String text(int id) {
        // Fails with a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String minute(long time) {
        // Formats to minute precision in the default time zone, matching how the screen prints
        // times, so seconds never cause a mismatch.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
    }

    @Test
    public void aTrackersScreenShowsItsLastPlaceItsDayAndALiveUpdate() throws Exception {
        String id = "0A1B0001";
        open("keys@example.com", id, "tracmo", "Keys");
        long now = System.currentTimeMillis();
        // Three sightings one hour apart; the newest, an hour ago, is the one the screen shows.
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - 3 * HOUR, 25.01, 121.51, seenBy("Anna's phone"), null));
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - 2 * HOUR, 25.02, 121.52, seenBy("Anna's phone"), null));
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - HOUR, 25.03, 121.53, seenBy("Anna's phone"), null));
        StandInGeocoder.street(25.03, 121.53, "1 Harbour Road");
        // The street for 25.04 belongs to the live location posted later, not to any stored
        // sighting.
        StandInGeocoder.street(25.04, 121.54, "2 Harbour Road");

        openScreen(id);
        // The address comes from the geocoder after the pin is placed, so the test waits for it
        // before checking anything.
        until(() -> text(R.id.txt_address).length() > 0);
        assertNotNull("the map style", map.style);
        assertEquals("Keys", text(R.id.tvName));
        assertNotNull(((ImageView) screen.findViewById(R.id.toolbar_img)).getDrawable());
        ImageView mode = screen.findViewById(R.id.ivModeIcon);
        assertEquals(R.drawable.btn_g3_mode, shadowOf(mode.getDrawable()).getCreatedFromResId());
        assertEquals("Last seen at " + minute(now - HOUR), text(R.id.txt_time));
        assertEquals(25.03, map.lastPin().position.latitude, 1e-9);
        assertEquals(121.53, map.lastPin().position.longitude, 1e-9);
        assertEquals("1 Harbour Road", text(R.id.txt_address));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivArrowRight).getVisibility());
        // tapping the pin keeps its address and the way there
        screen.onMarkerClick(map.lastPin().marker());
        assertEquals("1 Harbour Road", text(R.id.txt_address));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivArrowRight).getVisibility());

        screen.findViewById(R.id.btnShowPathLog).performClick();
        until(() -> screen.findViewById(R.id.layout_log_bar).getVisibility() == View.VISIBLE);
        SeekBar bar = screen.findViewById(R.id.seekbar_log);
        // Three logged sightings give indices 0 to 2; the bar starts on the newest, index 2.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        // Away from the phone, the day is shown but cannot be stepped through.
        assertFalse(bar.isEnabled());
        screen.findViewById(R.id.img_left).performClick();
        assertEquals(2, bar.getProgress());

        // Opening the screen asked the phone that saw the tracker last for a fresh location; its
        // answer comes back to this phone as a live location.
        String me = TracMoUtils.getDeviceIdentifier();
        // Takes the requests sent to the phone that last saw the tracker and keeps the one naming
        // this device; the empty default lets the next assertion fail with the message it
        // received.
        String ask = StandInCloud.get().locations().takePushes(ANNAS_PHONE).stream().map(p -> p.data().get("message").getAsString())
                .filter(m -> m.contains("\"device_id\":\"" + id + "\"")).findFirst().orElse("");
        // The request must be a force_location_update naming this phone as request_from, which
        // routes the answer back here.
        assertTrue(ask, ask.contains("\"type\":\"force_location_update\"") && ask.contains("\"request_from\":\"" + me + "\""));
        assertTrue(postLocation(ANNAS_PHONE, id, 10, now, 25.04, 121.54, seenBy("Anna's phone"), me));
        assertEquals(1, MapsSupport.deliverPushes(me));
        until(() -> text(R.id.txt_address).equals("2 Harbour Road"));
        // The live answer adds a fourth entry to the day, so the bar's maximum becomes 3 and the
        // progress follows it to the newest.
        assertEquals(3, bar.getMax());
        assertEquals(3, bar.getProgress());
        assertEquals(minute(now), text(R.id.txt_log_time));
        assertEquals(25.04, map.lastPin().position.latitude, 1e-9);

        // A tracker's menu offers the device options; "Edit" opens the editor for this tile.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The first toolbar item opens a sheet for a tracker, whereas for a phone the same item
        // goes straight to the editor.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        until(() -> sheet() != null);
        ListView options = sheet().getDialog().findViewById(R.id.lvContent);
        // A tracker's sheet holds two options: index 0 is the upgrade and index 1 is Edit.
        assertEquals(2, options.getCount());
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives extra 1 and the same tile position the screen was opened with.
        assertEquals(1, edit.getIntExtra("extra", 0));
        assertEquals(screen.getIntent().getIntExtra("position", -1), edit.getIntExtra("position", -2));
        // In mode 0, "Upgrade to full features" pairs this tracker again as what it is, not as a Leaf.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        until(() -> sheet() != null);
        options = sheet().getDialog().findViewById(R.id.lvContent);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent upgrade = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddG3Activity.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade pairs a tracmo device under the product name Cubitag.
        assertEquals("Cubitag", upgrade.getStringExtra("G3Product"));
        controller.pause().stop().destroy();
    }

    /**
     * Returns null until some dialog fragment has created its dialog, which is why callers poll it
     * with until.
     */
    private DialogFragment sheet() {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void thisPhonesDayIsSteppedWithTheArrowsAndTheBar() throws Exception {
        StandInCloud.signIn("walker@example.com", "secret-123");
        MapsSupport.startService();
        String me = TracMoUtils.getDeviceIdentifier();
        // This phone is added as a device under the app name mobile, which makes its own day
        // steppable.
        MapsSupport.addDevice("walker@example.com", me, "mobile", "My phone", 0);
        long now = System.currentTimeMillis();
        // sendLocation posts this phone's own positions, with no other sender involved.
        assertTrue(MapsSupport.sendLocation(me, 3, now - 3 * HOUR, 25.01, 121.51));
        assertTrue(MapsSupport.sendLocation(me, 3, now - 2 * HOUR, 25.02, 121.52));
        assertTrue(MapsSupport.sendLocation(me, 3, now - HOUR, 25.03, 121.53));
        StandInGeocoder.street(25.02, 121.52, "2 Park Lane");
        StandInGeocoder.street(25.03, 121.53, "3 Park Lane");

        openScreen(me);
        screen.findViewById(R.id.btnShowPathLog).performClick();
        until(() -> screen.findViewById(R.id.layout_log_bar).getVisibility() == View.VISIBLE);
        SeekBar bar = screen.findViewById(R.id.seekbar_log);
        assertTrue(bar.isEnabled());
        assertEquals(2, bar.getProgress());

        screen.findViewById(R.id.img_left).performClick();
        // One step left from index 2 reaches 1, and the log time, pin and address all follow that
        // entry.
        assertEquals(1, bar.getProgress());
        assertEquals(minute(now - 2 * HOUR), text(R.id.txt_log_time));
        assertEquals(25.02, map.lastPin().position.latitude, 1e-9);
        until(() -> text(R.id.txt_address).equals("2 Park Lane"));
        screen.findViewById(R.id.img_left).performClick();
        screen.findViewById(R.id.img_left).performClick();
        // From index 1 the first click reaches 0 and the second leaves it at 0, so stepping stops
        // at the oldest entry.
        assertEquals(0, bar.getProgress());
        assertEquals(25.01, map.lastPin().position.latitude, 1e-9);
        // No street is known there: the address line is cleared and its arrow hidden.
        until(() -> text(R.id.txt_address).isEmpty());
        // With no street for 25.01, the address text is empty and the navigation arrow is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.ivArrowRight).getVisibility());
        screen.findViewById(R.id.img_right).performClick();
        assertEquals(1, bar.getProgress());
        // Moving the bar directly has the same effect as the arrows: index 2 shows the entry from
        // an hour ago.
        bar.setProgress(2);
        assertEquals(minute(now - HOUR), text(R.id.txt_log_time));
        assertEquals(25.03, map.lastPin().position.latitude, 1e-9);
        until(() -> text(R.id.txt_address).equals("3 Park Lane"));

        // The address line leads to navigation there.
        screen.findViewById(R.id.layoutNav).performClick();
        Intent navigation = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // This screen navigates with the google.navigation scheme, unlike the maps URL used by the
        // all-devices map.
        assertEquals("google.navigation:q=25.03,121.53", navigation.getDataString());

        // A phone's menu opens the editor straight away.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void theStateLineSaysWhoSawTheTrackerAndWhen() throws Exception {
        String id = "0A1B0002";
        open("state@example.com", id, "tracmo", "Bag");
        long now = System.currentTimeMillis();
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - 20 * MINUTE, 25.1, 121.5, seenBy("Anna's phone"), null));
        openScreen(id);
        ImageView spot = screen.findViewById(R.id.spot_connect);
        assertEquals("Last seen at " + minute(now - 20 * MINUTE), text(R.id.txt_time));
        assertFalse(spot.isSelected());

        String me = TracMoUtils.getDeviceIdentifier();
        // The rows run from 5 to 2 minutes ago, so each new post becomes the tracker's latest
        // sighting.
        String[][] sightings = {
                // sender, reason, minutes ago, what the state line says
                {ANNAS_PHONE, "3", "5", "Connected with Anna's phone"},
                {me, "11", "4", "Near your phone"},
                {"T4-0123456789AB", "11", "3", "Found by Hall station"},
                {ANNAS_PHONE, "4", "2", "Last seen at " + minute(now - 2 * MINUTE)},
        };
        for (String[] s : sightings) {
            long time = now - Long.parseLong(s[2]) * MINUTE;
            // Senders starting with T4- are named as the station; any other sender is named as
            // Anna's phone.
            String name = s[0].startsWith("T4-") ? "Hall station" : "Anna's phone";
            assertTrue(postLocation(s[0], id, Integer.parseInt(s[1]), time, 25.1, 121.5, seenBy(name), null));
            // Pausing and resuming makes the screen reload the latest sighting, and the wait
            // covers the load that follows.
            controller.pause().resume();
            until(() -> text(R.id.txt_time).equals(s[3]));
            assertEquals(s[3], text(R.id.txt_time));
            // The spot is lit for every state except a plain last-seen time.
            assertEquals(!s[3].startsWith("Last seen"), spot.isSelected());
        }
        // a live location of another device of the account leaves this one's state line as it is
        MapsSupport.addDevice("state@example.com", "0A1B0009", "tracmo", "Wallet", 0);
        // A live push about another device of the account, addressed to this phone.
        assertTrue(postLocation(ANNAS_PHONE, "0A1B0009", 3, now - MINUTE, 25.2, 121.6, seenBy("Anna's phone"), me));
        MapsSupport.deliverPushes(me);
        controller.pause().resume();
        // The state line still shows the 2-minute-ago sighting of this tracker.
        assertEquals("Last seen at " + minute(now - 2 * MINUTE), text(R.id.txt_time));
        controller.pause().stop().destroy();
    }

    @Test
    public void theSignalTellsWhetherTheTrackerIsApproachingOrLeaving() throws Exception {
        String id = "0A1B0003";
        open("signal@example.com", id, "tracmo", "Wallet");
        assertTrue(postLocation(ANNAS_PHONE, id, 3, System.currentTimeMillis() - HOUR, 25.2, 121.5, seenBy("Anna's phone"), null));
        openScreen(id);
        // The TracMo registered under the device's id supplies the BD address that the readings
        // are keyed by.
        TracMo tracMo = TracManager.getInstance().getByMajorMinor(id);
        assertNotNull(tracMo);

        // Each window of readings is judged by the middle of its sorted values against the last one.
        rssi(tracMo, -80, 6);
        // Trace: after six readings at -80, five at -70 show Approaching; five at -85 then show
        // Leaving; a smaller rise of 2 to -83 shows Connected rather than Approaching.
        rssi(tracMo, -70, 5);
        assertEquals("Approaching", text(R.id.txt_time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.animation_view).getVisibility());
        rssi(tracMo, -85, 5);
        assertEquals("Leaving", text(R.id.txt_time));
        // The signal text shows the latest reading as given.
        assertEquals("-85", text(R.id.txt_rssi));
        rssi(tracMo, -83, 5);
        assertEquals("Connected", text(R.id.txt_time));
        assertEquals(View.GONE, screen.findViewById(R.id.animation_view).getVisibility());
        controller.pause().stop().destroy();
    }

    /** Signal readings as the tracker's GATT callback posts them. */
    private static void rssi(TracMo tracMo, int value, int times) {
        for (int i = 0; i < times; i++) {
            // Each reading is posted as a TitledCount keyed by the tracker's BD address.
            EventBus.getDefault().post(new TitledCount(tracMo.getBdAddress(), value));
        }
    }

    @Test
    public void aStationsIndoorSightingOpensTheIndoorMapWithItsPin() throws Exception {
        String id = "0A1B0004";
        open("indoor@example.com", id, "tracmo", "Laptop");
        JsonObject indoor = seenBy("Office station");
        // The indoor map is an uploaded 64 by 48 image, and indoor_X and indoor_Y give the pin's
        // place on it.
        indoor.addProperty("indoor_MAPID", StandInCloud.get().putFile(MapsSupport.png(64, 48), "image/png", "png"));
        indoor.addProperty("indoor_X", 12);
        indoor.addProperty("indoor_Y", 20);
        // Reason 11 from a station, an hour old, with the indoor fields attached.
        assertTrue(postLocation("T4-0123456789AB", id, 11, System.currentTimeMillis() - HOUR, 25.3, 121.5, indoor, null));
        openScreen(id);

        ImageView toggle = screen.findViewById(R.id.indoorToggle);
        View indoorMap = screen.findViewById(R.id.indoorMap);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        until(() -> indoorMap.getVisibility() == View.VISIBLE);
        // The outdoor map is made invisible rather than removed while the indoor map is shown, and
        // the toggle switches its icon.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.map).getVisibility());
        assertEquals(R.drawable.btn_indoor_out_pressable, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(View.INVISIBLE, indoorMap.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map).getVisibility());

        // a newer sighting's indoor map can't be loaded: the outdoor map comes back
        String gone = StandInCloud.get().putFile(MapsSupport.png(32, 24), "image/png", "png");
        // The file id is kept but its content removed, so this sighting's indoor map cannot be
        // loaded.
        StandInCloud.get().removeFile(gone);
        indoor.addProperty("indoor_MAPID", gone);
        assertTrue(postLocation("T4-0123456789AB", id, 11, System.currentTimeMillis() - MINUTE, 25.31, 121.5, indoor, null));
        controller.pause().resume();
        // Waits until the reload has picked up the newer sighting at 25.31 before toggling.
        until(() -> map.lastPin().position.latitude == 25.31);
        toggle.performClick();
        until(() -> screen.findViewById(R.id.map).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map).getVisibility());
        // After the failed load the outdoor map is visible and the loading animation is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.animation_loading).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theScreenRefreshesEveryFifteenSecondsAndLeavesWhenTheDeviceIsGone() throws Exception {
        String id = "0A1B0005";
        String email = "refresh@example.com";
        open(email, id, "tracmo", "Bike");
        long now = System.currentTimeMillis();
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - HOUR, 25.4, 121.5, seenBy("Anna's phone"), null));
        openScreen(id);
        assertTrue(postLocation(ANNAS_PHONE, id, 3, now - MINUTE, 25.5, 121.6, seenBy("Anna's phone"), null));
        // The refresh runs on its own timer, so the wait is retried up to four times for the pin
        // to reach 25.5.
        for (int i = 0; i < 4 && map.lastPin().position.latitude != 25.5; i++) until(() -> map.lastPin().position.latitude == 25.5);
        assertEquals(25.5, map.lastPin().position.latitude, 1e-9);

        // The device left the account: the next refresh goes back to the main screen to reload it.
        StandInCloud.get().devices().remove(id);
        // A one-slot array lets the lambda store the intent it found, since lambdas can only
        // capture effectively final variables.
        Intent[] next = new Intent[1];
        for (int i = 0; i < 4 && next[0] == null; i++) until(() -> (next[0] = startedMain()) != null);
        assertNotNull(next[0]);
        // The main screen is started with extra get_main, which asks it to reload its devices.
        assertEquals("get_main", next[0].getStringExtra("extra"));
        controller.pause().stop().destroy();
    }
}

package com.norterix.tracmo.maps;

import com.norterix.tracmo.Grid;
import static com.norterix.tracmo.maps.MapsSupport.postLocation;
import static com.norterix.tracmo.maps.MapsSupport.seenBy;
import static com.norterix.tracmo.maps.MapsSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapViewActivity;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;
import standin.cloud.Locations;

/** Every device of the account on one map, from the main screen's map-view tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class AllDevicesMapTest {

    /**
     * Sender ids for the phones that report sightings; takePushes with the same id drains the
     * requests the cloud addressed to that phone.
     */
    private static final String ANNAS_PHONE = "anna@example.comPixel7";
    private static final String BENS_PHONE = "ben@example.comPixel8";

    /** What a screen's event handler threw (EventBus 2.4 finds onEvent methods by name). */
    public static class Thrown {
        /**
         * Each entry is the failing subscriber's class name and its throwable; the second test
         * expects this list to stay empty.
         */
        final List<String> errors = new ArrayList<>();

        public void onEvent(SubscriberExceptionEvent e) {
            errors.add(e.causingSubscriber.getClass().getSimpleName() + ": " + e.throwable);
        }
    }

    @Test
    public void everyPlacedDeviceIsPinnedATapSaysWhereAndLiveLocationsMoveThePins() throws Exception {
        String email = "fleet@example.com";
        StandInCloud.signIn(email, "secret-123");
        MapsSupport.startService();
        MapsSupport.addDevice(email, "0A1B0011", "tracmo", "Keys", 0);
        MapsSupport.addDevice(email, "0A1B0012", "tracmo", "Bag", 0);
        MapsSupport.addDevice(email, "0A1B0013", "tracmo", "Umbrella", 0);
        // An hour in the past, so these sightings are old ones, and the info bar must show exactly
        // this time through formatDateTime.
        long seen = System.currentTimeMillis() - 3_600_000L;
        // Passing null as the last argument sends no live push to this phone; the later posts pass
        // this phone's identifier so that deliverPushes has one to hand over.
        assertTrue(postLocation(ANNAS_PHONE, "0A1B0011", 3, seen, 25.01, 121.51, seenBy("Anna's phone"), null));
        assertTrue(postLocation(ANNAS_PHONE, "0A1B0012", 3, seen, 25.05, 121.55, seenBy("Anna's phone"), null));
        // Only the bag's coordinates get a street, so the address check on the bag below is
        // specific to it.
        StandInGeocoder.street(25.05, 121.55, "5 Bay Street");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> Grid.position("0A1B0012") >= 0);
        // Shortcut index 1 is the one whose intent targets MapViewActivity, as the next line
        // checks.
        Intent intent = MapsSupport.tapShortcut(main, 1);
        assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, intent).create();
        MapViewActivity screen = controller.get();
        // The fake map is attached before start and resume, so the screen already has a map when
        // it places pins.
        FakeMap map = MapsSupport.mapReady(screen);
        controller.start().resume().visible();

        // The umbrella has never been seen: two pins and two icons, all dimmed, the camera around both.
        assertEquals(2, map.pins.size());
        ViewGroup icons = screen.findViewById(R.id.layout_icon);
        assertEquals(2, icons.getChildCount());
        // The 0.4 alpha marks an unselected pin; selecting one raises it to 1 and dims the others
        // again.
        for (FakeMap.Pin pin : map.pins) assertEquals(0.4f, pin.alpha, 0f);
        assertTrue(map.lastCamera().how.startsWith("newLatLngBounds"));

        // Pin order is not assumed; the bag is found by its latitude, and icons share the pins'
        // order, so its index also picks its icon.
        FakeMap.Pin bag = map.pins.stream().filter(p -> p.position.latitude == 25.05).findFirst().get();
        icons.getChildAt(map.pins.indexOf(bag)).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNav).getVisibility());
        assertEquals("Bag", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        assertEquals(TracMoUtils.formatDateTime(seen), ((TextView) screen.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("5 Bay Street", ((TextView) screen.findViewById(R.id.txt_location)).getText().toString());
        assertEquals(1f, bag.alpha, 0f);
        assertEquals(1f, icons.getChildAt(map.pins.indexOf(bag)).getAlpha(), 0f);
        // Selecting a pin also moves the camera onto it, replacing the bounds move made at start.
        assertEquals(bag.position, map.lastCamera().target());

        screen.findViewById(R.id.layoutNav).performClick();
        Intent navigation = shadowOf(screen).getNextStartedActivity();
        // The map view's navigation uses a maps URL with daddr set to the pin's latitude and
        // longitude.
        assertEquals("http://maps.google.com/maps?daddr=25.05,121.55", navigation.getDataString());

        // A tap on the other pin selects the keys instead.
        FakeMap.Pin keys = map.pins.get(1 - map.pins.indexOf(bag));
        screen.onMarkerClick(keys.marker());
        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        // Selecting the keys dims the previously selected bag back to 0.4.
        assertEquals(0.4f, bag.alpha, 0f);

        // Each pinned device was asked for a fresh location; the answer moves its pin live.
        String me = TracMoUtils.getDeviceIdentifier();
        Set<String> asked = new HashSet<>();
        // takePushes drains the queue, so each poll adds only new requests to the set; the wait
        // ends once both located devices have been asked, which leaves out the umbrella.
        until(() -> {
            for (Locations.Push ask : StandInCloud.get().locations().takePushes(ANNAS_PHONE)) {
                asked.add(JsonParser.parseString(ask.data().get("message").getAsString()).getAsJsonObject().get("device_id").getAsString());
            }
            return asked.size() == 2;
        });
        assertEquals(Set.of("0A1B0011", "0A1B0012"), asked);
        // Reason 10 with the current time, addressed to this phone, is the answer to the request
        // above.
        assertTrue(postLocation(ANNAS_PHONE, "0A1B0011", 10, System.currentTimeMillis(), 25.11, 121.61, seenBy("Anna's phone"), me));
        assertEquals(1, MapsSupport.deliverPushes(me));
        // The existing pin object is moved rather than replaced, and the pin count stays at two.
        assertEquals(25.11, keys.position.latitude, 1e-9);
        assertEquals(2, map.pins.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void livePushesForAnUnpinnedDeviceOrWithoutCoordinatesLeaveThePinsWhereTheyAre() throws Exception {
        String email = "unpinned@example.com";
        StandInCloud.signIn(email, "secret-123");
        MapsSupport.startService();
        MapsSupport.addDevice(email, "0A1B0021", "tracmo", "Keys", 0);
        MapsSupport.addDevice(email, "0A1B0023", "tracmo", "Umbrella", 0);
        assertTrue(postLocation(BENS_PHONE, "0A1B0021", 3, System.currentTimeMillis() - 3_600_000L, 25.01, 121.51, seenBy("Ben's phone"), null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> Grid.position("0A1B0023") >= 0);
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, MapsSupport.tapShortcut(main, 1)).create();
        MapViewActivity screen = controller.get();
        FakeMap map = MapsSupport.mapReady(screen);
        controller.start().resume().visible();
        Thrown thrown = new Thrown();
        // Registered only after the screen is resumed, so it records exceptions from the two
        // pushes below.
        EventBus.getDefault().register(thrown);

        String me = TracMoUtils.getDeviceIdentifier();
        long now = System.currentTimeMillis();
        // A live location for the umbrella, which had no pin; the pin count must stay at one.
        assertTrue(postLocation(BENS_PHONE, "0A1B0023", 10, now, 25.2, 121.7, seenBy("Ben's phone"), me));
        assertEquals(1, MapsSupport.deliverPushes(me));
        JsonObject push = new JsonObject();
        push.addProperty("type", "latest_location");
        push.addProperty("device_id", "0A1B0021");
        // last_location_info is itself a JSON string with a device and a time but no coordinates.
        push.addProperty("last_location_info", "{\"target_device_id\":\"0A1B0021\",\"scaned_at\":" + now + "}");
        // Handed straight to FirebaseMessaging with the same "message" data key that the cloud's
        // pushes carry.
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud").addData("message", push.toString()).build());
        // Unregistered before asserting, so the list is fixed at what the two deliveries caused.
        EventBus.getDefault().unregister(thrown);
        assertEquals(List.of(), thrown.errors);
        assertEquals(1, map.pins.size());
        assertEquals(25.01, map.pins.get(0).position.latitude, 1e-9);

        screen.onMarkerClick(map.pins.get(0).marker());
        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        // The coordinate-less push still updates the time shown for the keys to now, even though
        // the pin stays at 25.01.
        assertEquals(TracMoUtils.formatDateTime(now), ((TextView) screen.findViewById(R.id.tvTime)).getText().toString());
        controller.pause().stop().destroy();
    }
}

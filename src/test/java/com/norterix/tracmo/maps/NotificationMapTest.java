/*
 * Opens MapNotiActivity on one notification and checks its texts, the single pin and camera drawn
 * on a FakeMap, and the navigation intent. The notification travels as a DeviceInfo inside a
 * ValueBinder in the intent's extras. StandInGeocoder, installed through @Config, supplies the
 * street for its coordinates. The map is handed over between create and start, after onCreate has
 * set up the map view that attachControls fills.
 */
package com.norterix.tracmo.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norterix.tracmo.Object.DeviceInfo;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.MapNotiActivity;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.util.ValueBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The map of one notification, opened from the notification history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class NotificationMapTest {

    @Test
    public void aNotificationsPlaceIsPinnedWithItsTimeMessageAndAddress() {
        // Two hours ago: 7,200,000 ms.
        long at = System.currentTimeMillis() - 7_200_000L;
        // Stored under the coordinates rounded to four decimals, the same ones the screen reads
        // from region and status.
        StandInGeocoder.street(25.03, 121.56, "8 Station Square");
        // As NotificationActivity.openMap sends it: latitude in region, longitude in status,
        // message in model, subject in name.
        DeviceInfo notification = new DeviceInfo();
        notification.setType("found");
        notification.setUpdatedAt(at);
        notification.setRegion("25.03");
        notification.setStatus("121.56");
        notification.setModel("Your keys were found");
        notification.setName("Keys");
        Bundle extras = new Bundle();
        // The DeviceInfo goes in as a binder under t_object.
        extras.putBinder("t_object", new ValueBinder(notification));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapNotiActivity.class).putExtras(extras);

        ActivityController<MapNotiActivity> controller = Robolectric.buildActivity(MapNotiActivity.class, intent).create();
        MapNotiActivity screen = controller.get();
        // mapReady looks up R.id.map, so it comes after create, and onMapReady runs before start
        // and resume.
        FakeMap map = MapsSupport.mapReady(screen);
        controller.start().resume().visible();

        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Your keys were found", ((TextView) screen.findViewById(R.id.txt_time)).getText().toString());
        // The address line comes from StandInGeocoder; with no entry for these coordinates it
        // would return an empty list.
        assertEquals("8 Station Square", ((TextView) screen.findViewById(R.id.txt_address)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btnShowPathLog).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_search).getVisibility());

        assertEquals(1, map.pins.size());
        FakeMap.Pin pin = map.lastPin();
        assertEquals(25.03, pin.position.latitude, 1e-9);
        assertEquals(121.56, pin.position.longitude, 1e-9);
        // The title is the part of formatDateTime before the first space, and the snippet is the
        // next space-separated part.
        String[] when = TracMoUtils.formatDateTime(at).split(" ");
        assertEquals(when[0], pin.options.getTitle());
        assertEquals(when[1], pin.options.getSnippet());
        assertEquals("newLatLngZoom", map.lastCamera().how);
        // LatLng compares by value, so this checks that the camera centres on the pin.
        assertEquals(pin.position, map.lastCamera().target());

        screen.findViewById(R.id.layoutNav).performClick();
        Intent navigation = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The geocoded line goes into the navigation URI as it is, spaces included.
        assertEquals("google.navigation:q=8 Station Square", navigation.getDataString());
        controller.pause().stop().destroy();
    }
}

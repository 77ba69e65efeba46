package com.norterix.tracmo.maps;

import static com.norterix.tracmo.maps.MapsSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    private static final long HOUR = 3600_000L;

    @Test
    public void aTrackersTileShowsWhereItWasSeenLastAndItsDay() throws Exception {
        String email = "keys@example.com";
        String id = "4660_22136";
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInCloud.signIn(email, "secret-123");
        MapsSupport.startService();
        MapsSupport.addDevice(email, id, "tracmo", "Keys", 0);
        long now = System.currentTimeMillis();
        assertTrue(MapsSupport.sendLocation(id, 3, now - 3 * HOUR, 25.01, 121.51));
        assertTrue(MapsSupport.sendLocation(id, 3, now - 2 * HOUR, 25.02, 121.52));
        assertTrue(MapsSupport.sendLocation(id, 3, now - HOUR, 25.03, 121.53));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Harbour Road");
        shadowOf(new Geocoder(RuntimeEnvironment.getApplication())).setFromLocation(List.of(address));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = MapsSupport.tapTile(main, id);
        assertEquals(MapPathActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MapPathActivity> controller = Robolectric.buildActivity(MapPathActivity.class, intent).create();
        MapPathActivity screen = controller.get();
        FakeMap map = MapsSupport.mapReady(screen);
        controller.start().resume().visible();
        until(() -> map.lastPin() != null && ((TextView) screen.findViewById(R.id.txt_address)).length() > 0);

        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.ivModeIcon)).getDrawable());
        assertTrue(((TextView) screen.findViewById(R.id.txt_time)).getText().toString().startsWith("Last seen at "));
        assertEquals(25.03, map.lastPin().position.latitude, 1e-9);
        assertEquals(121.53, map.lastPin().position.longitude, 1e-9);
        assertEquals("1 Harbour Road", ((TextView) screen.findViewById(R.id.txt_address)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivArrowRight).getVisibility());

        screen.findViewById(R.id.btnShowPathLog).performClick();
        until(() -> screen.findViewById(R.id.layout_log_bar).getVisibility() == View.VISIBLE);
        SeekBar bar = screen.findViewById(R.id.seekbar_log);
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        // Away from the phone, the day can be seen but not stepped through.
        assertFalse(bar.isEnabled());
        screen.findViewById(R.id.img_left).performClick();
        assertEquals(2, bar.getProgress());
        controller.pause().stop().destroy();
    }
}

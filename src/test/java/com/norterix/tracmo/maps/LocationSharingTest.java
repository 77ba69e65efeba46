/*
 * Drives the app's location sending end to end. Each test signs in, registers this phone on
 * StandInCloud, and runs TracService and MainActivity with the network provider as the only
 * enabled one. A send is triggered in two ways: by an ask made over HTTP as another phone of the
 * account and delivered as a push, or by a screen-on broadcast. Fixes come from the shadow
 * LocationManager, either as the last known location or as a live simulated fix. Each test then
 * reads back what StandInCloud logged for this phone.
 */
package com.norterix.tracmo.maps;

import com.norterix.tracmo.Grid;
import static com.norterix.tracmo.maps.MapsSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.cloud.CloudServer;

/** This phone shares where it is when the cloud asks for it and when its screen turns on. */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

    /**
     * The asking phone's device id, used both for its token and as request_from.
     */
    private static final String ANNAS_PHONE = "anna@example.comPixel7";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    private String email;
    private String me;

    /** A trackable phone on the main screen, its service running and its location on. */
    private void setUp(String email) throws Exception {
        // Kept for askedByAnna, which needs a token on the same account.
        this.email = email;
        StandInCloud.signIn(email, "secret-123");
        me = TracMoUtils.getDeviceIdentifier();
        MapsSupport.addDevice(email, me, "mobile", "My phone", 0);
        // commit writes synchronously, so the flag is in place before the service starts below.
        app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putBoolean("tracable", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With GPS off, only network fixes are available, and that is the provider fix builds.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapsSupport.startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The test goes on only once Grid.position finds this phone on the main screen.
        until(() -> Grid.position(me) >= 0);
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are the current time, so the fix reads as just taken by the wall clock
        // and by elapsed realtime alike.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Anna's phone, on the same account, opens this phone's screen: the cloud pushes an ask here. */
    private int askedByAnna() throws Exception {
        // Issued for the tracmo app on this account, but for the other phone's device id.
        String token = StandInCloud.get().tokens().issue("tracmo", email, ANNAS_PHONE);
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                        StandInCloud.get().baseUrl() + CloudServer.SITE + "/device/" + URLEncoder.encode(me, StandardCharsets.UTF_8)
                                + "?force_location_update=1&request_from=" + ANNAS_PHONE))
                .header("Authorization", "Bearer " + token).GET().build(), HttpResponse.BodyHandlers.ofString());
        // The body doubles as the failure message, so a refused ask shows the cloud's answer.
        assertTrue(answer.body(), answer.body().contains("\"result\":true"));
        // The tests expect exactly one push per ask.
        return MapsSupport.deliverPushes(me);
    }

    private List<JsonObject> sent() {
        // StandInCloud's location log for this phone; the tests read index 0 as the first send.
        return StandInCloud.get().locations().logs(me);
    }

    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling runs the broadcast receivers, so a send can begin before the caller starts
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new fix from the network provider, delivered to whoever listens. */
    private void newFix(double lat, double lng, float accuracy) {
        gps.simulateLocation(fix(lat, lng, accuracy));
        // Idling delivers the fix to the location listeners on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void askedByThePushOrWokenByTheScreenThePhoneSendsWhereItIs() throws Exception {
        setUp("sharer@example.com");
        // The ask is answered from this last known fix, as the asserts on latitude 25.2 and
        // accuracy 20 show.
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(25.2, 121.4, 20));
        assertEquals(1, askedByAnna());
        until(() -> sent().size() == 1);
        JsonObject asked = sent().get(0);
        // The test expects reason code 10 for a send asked by push, and 3 below for one woken by
        // the screen.
        assertEquals(10, asked.get("reason_code").getAsInt());
        assertEquals(me, asked.get("sender_device_id").getAsString());
        assertEquals(25.2, asked.get("gps_latitude").getAsDouble(), 1e-9);
        assertEquals(20, asked.get("gps_accuracy").getAsInt());

        // A different fix, so the second send is told apart from the first by its longitude 121.5.
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(25.3, 121.5, 15));
        screenOn();
        until(() -> sent().size() == 2);
        JsonObject woken = sent().get(1);
        assertEquals(3, woken.get("reason_code").getAsInt());
        assertEquals(121.5, woken.get("gps_longitude").getAsDouble(), 1e-9);
        // The cloud's device detail now answers with the phone's newest place.
        assertEquals(25.3, StandInCloud.get().devices().get(me).getAsJsonObject("last_location_info").get("gps_latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void onlyATrackablePhoneSharesAndAnAskIsAnsweredOnceInTenSecondsWithAFixBetterThanAKilometre() throws Exception {
        setUp("careful@example.com");
        // Untrackable from here, so the screen-on below must send nothing: the first logged send
        // carries accuracy 1500, not this fix's 15.
        app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putBoolean("tracable", false).commit();
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(25.6, 121.6, 15));
        screenOn();

        // A fix 1.5 km wide answers no ask: the live request gets the same wide fix.
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(25.7, 121.7, 1500));
        assertEquals(1, askedByAnna());
        newFix(25.7, 121.7, 1500);

        // The screen turning on shares it all the same once the phone is trackable.
        app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putBoolean("tracable", true).commit();
        screenOn();
        newFix(25.7, 121.7, 1500);
        // This single send is the 1500 wide fix.
        until(() -> sent().size() == 1);
        // Waits until the data store's last seen gap for this phone is under 10,000 ms, so the
        // next ask falls inside the ten-second window.
        until(() -> TracMoApp.getInstance().dataStore.getLastSeenTimeGap(me) < 10_000);

        // Asked again within ten seconds of that location: no answer; the next screen-on is sent.
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(25.8, 121.8, 10));
        // The push still arrives; only the answer is withheld.
        assertEquals(1, askedByAnna());
        screenOn();
        until(() -> sent().size() == 2);
        // Waits up to about 500 ms for a third send that must not come; until returns without
        // failing, so the count is checked next.
        until(() -> sent().size() > 2, 500);
        assertEquals(2, sent().size());
        // Reason 3 on both sends shows neither ask was answered.
        for (JsonObject location : sent()) assertEquals(3, location.get("reason_code").getAsInt());
        assertEquals(1500, sent().get(0).get("gps_accuracy").getAsInt());
        assertEquals(25.8, sent().get(1).get("gps_latitude").getAsDouble(), 1e-9);
    }
}

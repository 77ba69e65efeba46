/*
 * Runs the Wi-Fi setup for a Station that is already bound, starting from its edit screen instead
 * of a fresh search. The edit screen receives the Station as JSON and starts StationWifiActivity.
 * StationSupport.wifiSetup builds that screen, and the test walks it through the network list, the
 * password step and the map step. The first test checks that the map opens at the Station's saved
 * place and that the new pin, address and network reach the cloud. The second watches the list
 * fill after a pull to refresh. Both tests end the controller's lifecycle themselves.
 */
package com.norterix.tracmo.station

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.main.MainScreenTest
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.views.WifiListFragment
import com.norterix.tracmo.Station.views.WifiMapFragment
import com.norterix.tracmo.station.StationSupport.HOME_PASSWORD
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import com.norterix.tracmo.station.StationSupport.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class])
class ReconfigureStationWifiTest {

    @Test
    fun aStationOnOneNetworkMovesToAnotherAndItsLocationIsUpdated() {
        StationSupport.signIn("reconfigure@example.com")
        // The nearby device and the bound record share one MAC: the device is on Cafe now, while
        // the cloud holds it as Hall.
        val station = StationSupport.stationNearby("A4:CF:12:00:00:03")
        station.joined("Cafe")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:03", "Hall", 25.01, 121.51, "2 Hall Street")

        // The edit screen takes the Station as Gson JSON under StationKeys.t4Info.
        val edit = Robolectric.buildActivity(StationEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), StationEditActivity::class.java)
                .putExtra(StationKeys.t4Info, Gson().toJson(hall))).setup().get()
        edit.findViewById<Button>(R.id.btnStationWifi).performClick()
        val intent = shadowOf(edit).nextStartedActivity
        assertEquals(StationWifiActivity::class.java.name, intent.component!!.className)

        // The Station is found by its name, with no cloud check: the network it is on is listed apart.
        val controller = StationSupport.wifiSetup(intent)
        val screen = controller.get()
        until("the Wi-Fi list") { StationSupport.shown(screen) is WifiListFragment }
        val current = screen.findViewById<RecyclerView>(R.id.rvCurrentWifi)
        // Cafe sits in the current-network list, and the main list then holds HOME_WIFI alone,
        // whereas a new setup lists both.
        until("the current network") { StationSupport.names(current, R.id.tvWifiName) == listOf("Cafe") }
        assertEquals(listOf(HOME_WIFI), StationSupport.names(screen.findViewById(R.id.rvWifiList), R.id.tvWifiName))

        // toPasswordStep brings the screen to the password step for HOME_WIFI; the password is
        // then typed and confirmed.
        StationSupport.toPasswordStep(screen, HOME_WIFI)
        screen.findViewById<EditText>(R.id.etPwd).setText(HOME_PASSWORD)
        screen.findViewById<Button>(R.id.btnWifiPwdOK).performClick()
        until("the location step") { StationSupport.shown(screen) is WifiMapFragment }

        // The map starts where the Station was, with its address.
        val map = StationMap()
        (StationSupport.shown(screen) as WifiMapFragment).onMapReady(map.map)
        // Exactly one camera move is expected once the map is handed to the fragment.
        assertEquals(1, map.cameraMoves)
        val address = screen.findViewById<EditText>(R.id.etStationAddress)
        assertEquals("2 Hall Street", address.text.toString())
        // The new address is set before the drag, and the field is then expected to change to it.
        StationSupport.addressIs("3 New Street")
        map.dragTo(LatLng(25.02, 121.52))
        until("the new address") { address.text.toString() == "3 New Street" }
        screen.findViewById<Button>(R.id.btnWifiMapOK).performClick()
        until("the update") { screen.isFinishing }
        // Unlike a first setup, finishing here starts no other screen.
        assertNull(shadowOf(screen).nextStartedActivity)

        // The record's network changes only once the Station is online on it, so the test waits on
        // the cloud, not on the screen.
        until("the Station online on its new network") { StationSupport.cloudStation(hall.T4_ID)!!.network.ssid == HOME_WIFI }
        val moved = StationSupport.cloudStation(hall.T4_ID)!!
        assertEquals("3 New Street", moved.address)
        // The coordinates must match the drag to within 1e-9 degrees.
        assertEquals(25.02, moved.gpsLat, 1e-9)
        assertEquals(121.52, moved.gpsLong, 1e-9)
        // The Station keeps its name through the move.
        assertEquals("Hall", moved.t4Name)
        // The Station was asked to join exactly once, and only HOME_WIFI.
        assertEquals(listOf(HOME_WIFI), station.joinAttempts)
        // The setup's timers and BLE link end with the screen.
        controller.pause().stop().destroy()
    }

    @Test
    fun pullingTheListAgainKeepsTheStationsOwnNetworkOutOfIt() {
        StationSupport.signIn("reconfigure-pull@example.com")
        // Same start as the first test: the device is on Cafe and bound as Hall.
        StationSupport.stationNearby("A4:CF:12:00:00:23").joined("Cafe")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:23", "Hall", 25.01, 121.51, "2 Hall Street")
        val edit = Robolectric.buildActivity(StationEditActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), StationEditActivity::class.java)
                .putExtra(StationKeys.t4Info, Gson().toJson(hall))).setup().get()
        edit.findViewById<Button>(R.id.btnStationWifi).performClick()
        val controller = StationSupport.wifiSetup(shadowOf(edit).nextStartedActivity)
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.rvWifiList)
        until("the current network") { StationSupport.names(screen.findViewById(R.id.rvCurrentWifi), R.id.tvWifiName) == listOf("Cafe") }

        // The new scan's results are taken one at a time, as the Station sends them.
        MainScreenTest.pullDown(screen.findViewById(R.id.swipeRefreshLayout))
        val listed = mutableSetOf<String>()
        // The main looper is run one task at a time for three seconds of wall time, sleeping 5 ms
        // when idle so other threads can post work. The names are gathered after every step, so if
        // Cafe shows in the list even briefly, the set no longer matches.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            listed += StationSupport.names(list, R.id.tvWifiName)
        }
        // HOME_WIFI is the only name seen at any point.
        assertEquals(setOf(HOME_WIFI), listed)
        controller.pause().stop().destroy()
    }

}

/*
 * Follows a first-time Station setup from search to bind. The screen finds the nearby Station,
 * unlocks it and lists the networks it sees. A password makes the Station join one, and the map
 * step supplies its place and address. OK binds the Station to the signed-in account and opens
 * StationActivity flagged as a new Station, and the cloud record is then checked field by field.
 */
package com.norterix.tracmo.station

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.views.WifiListFragment
import com.norterix.tracmo.Station.views.WifiMapFragment
import com.norterix.tracmo.Station.views.WifiPwdFragment
import com.norterix.tracmo.station.StationSupport.HOME_PASSWORD
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import com.norterix.tracmo.station.StationSupport.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class])
class SetUpNewStationTest {

    @Test
    fun aNewStationJoinsTheWifiAndIsBoundWhereThePinIs() {
        val email = "new-station@example.com"
        StationSupport.signIn(email)
        // The Station the setup is to find, known by its MAC.
        val station = StationSupport.stationNearby("A4:CF:12:00:00:01")

        val controller = StationSupport.wifiSetup()
        val screen = controller.get()
        // Found, unlocked and cleared by the cloud, the Station lists the networks it sees.
        until("the Wi-Fi list") { StationSupport.shown(screen) is WifiListFragment }
        assertTrue(station.isUnlocked)
        val list = screen.findViewById<RecyclerView>(R.id.rvWifiList)
        until("two networks") { StationSupport.names(list, R.id.tvWifiName).size == 2 }
        // Both networks the Station sees are listed, HOME_WIFI first.
        assertEquals(listOf(HOME_WIFI, "Cafe"), StationSupport.names(list, R.id.tvWifiName))

        StationSupport.toPasswordStep(screen, HOME_WIFI)
        // The password is typed with spaces around it, and the Station must still end up on
        // HOME_WIFI.
        screen.findViewById<EditText>(R.id.etPwd).setText(" $HOME_PASSWORD ")
        screen.findViewById<Button>(R.id.btnWifiPwdOK).performClick()
        until("the location step") { StationSupport.shown(screen) is WifiMapFragment }
        assertEquals(HOME_WIFI, station.connectedSsid)

        val map = StationMap()
        (StationSupport.shown(screen) as WifiMapFragment).onMapReady(map.map)
        // The address is set before the drag so the address field can take it up.
        StationSupport.addressIs("1 Station Road")
        map.dragTo(LatLng(25.0478, 121.5319))
        until("the address") { screen.findViewById<EditText>(R.id.etStationAddress).text.toString() == "1 Station Road" }
        screen.findViewById<Button>(R.id.btnWifiMapOK).performClick()
        until("the bind") { screen.isFinishing }

        // After the bind, the setup hands over to StationActivity with addNewStation true.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(StationActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(StationKeys.addNewStation, false))
        // The bound record is looked up as T4- followed by the MAC's hex digits without colons.
        val bound = StationSupport.cloudStation("T4-A4CF12000001")!!
        assertEquals(email, StandInCloud.get().stations().owner(bound.T4_ID))
        // With no name given, the Station is bound as Station.
        assertEquals("Station", bound.t4Name)
        assertEquals("1 Station Road", bound.address)
        assertEquals(25.0478, bound.gpsLat, 1e-9)
        assertEquals(121.5319, bound.gpsLong, 1e-9)
        assertEquals(HOME_WIFI, bound.network.ssid)
        // The setup's timers and BLE link end with the screen.
        controller.pause().stop().destroy()
    }
}

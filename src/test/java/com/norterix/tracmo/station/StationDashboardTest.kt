/*
 * Tests StationDisplayActivity, the dashboard of the account's Stations. A pager lists the
 * Stations, and the selected one drives the fragment that check boxes choose in clFragments:
 * trackers seen, Wi-Fi and address, indoor map, or a map. The first test seeds trackers with
 * trackerSeenBy and walks all four tabs for the online Hall. It then selects the never-online
 * Garage and opens its edit screen. The second removes the only Station while the dashboard is
 * stopped, then checks that after the restart the list is empty and the edit button starts
 * nothing.
 */
package com.norterix.tracmo.station

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationDisplayActivity
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.views.DisplayG3Fragment
import com.norterix.tracmo.Station.views.IndoorMapFragment
import com.norterix.tracmo.Station.views.InfoFragment
import com.norterix.tracmo.Station.views.MapFragment
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import com.norterix.tracmo.station.StationSupport.until
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationDashboardTest {

    @Test
    fun eachStationShowsTheTrackersItSeesItsPlaceItsNetworkAndItsIndoorMap() {
        val email = "dashboard@example.com"
        StationSupport.signIn(email)
        // Only the Hall's MAC is nearby and on a network; the Garage has no device at all.
        StationSupport.stationNearby("A4:CF:12:00:00:04").joined(HOME_WIFI)
        val hall = StationSupport.boundStation("A4:CF:12:00:00:04", "Hall", 25.01, 121.51, "2 Hall Street")
        val garage = StationSupport.boundStation("A4:CF:12:00:00:05", "Garage", 25.03, 121.53, "5 Garage Lane")
        // Keys was seen 60 000 ms, one minute, ago. Wallet was seen 20 × 60 000 = 1 200 000 ms,
        // twenty minutes, ago, which is past the window, so only Keys should be listed.
        trackerSeenBy(email, "1A2B3C4D", "Keys", hall.T4_ID, System.currentTimeMillis() - 60_000)
        trackerSeenBy(email, "1A2B3C4E", "Wallet", hall.T4_ID, System.currentTimeMillis() - 20 * 60_000)

        // The main screen's Station tile opens the dashboard with a plain intent.
        val screen = Robolectric.buildActivity(StationDisplayActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), StationDisplayActivity::class.java)).setup().get()
        StationSupport.onScreen(screen)
        // ViewPager2 keeps its pages in a RecyclerView at child 0, and the Station rows are read
        // from there.
        val pager = (screen.findViewById<ViewPager2>(R.id.vpT4List).getChildAt(0) as RecyclerView)
        until("both Stations") { StationSupport.names(pager, R.id.tvT4Name) == listOf("Hall", "Garage") }
        // Loading the dashboard also saves both Stations on the phone.
        assertEquals(2, Paper.book().read<List<T4Info>>(StationKeys.savedT4)!!.size)

        // Trackers tab: only the tracker the Hall Station saw in the last 15.5 minutes.
        until("the trackers tab") { shown(screen) is DisplayG3Fragment }
        val seen = screen.findViewById<RecyclerView>(R.id.rvDisplayG3)
        until("the trackers Hall sees") { seen.adapter != null }
        assertEquals(listOf("Keys"), StationSupport.names(seen, R.id.tvG3Name))
        // The search note names the selected Station.
        assertEquals("Searching with Hall", screen.findViewById<TextView>(R.id.tvSearchNote).text.toString())

        screen.findViewById<CheckBox>(R.id.cbT4Info).performClick()
        until("the info tab") { shown(screen) is InfoFragment }
        val info = screen.findViewById<RecyclerView>(R.id.rvDispT4Info)
        until("the info rows") { info.adapter?.itemCount == 2 }
        assertEquals(listOf("Wi-Fi", "Location"), StationSupport.names(info, R.id.tvInfoItem))
        StationSupport.row(info, R.id.tvInfoItem, "Wi-Fi")
        // The first two rows hold the network and then the address, in the same order as their
        // labels.
        assertEquals(listOf(HOME_WIFI, "2 Hall Street"), (0 until 2).map {
            info.getChildAt(it).findViewById<EditText>(R.id.etInfoDesc).text.toString() })

        screen.findViewById<CheckBox>(R.id.cbIndoorMap).performClick()
        until("the indoor tab") { shown(screen) is IndoorMapFragment }
        until("no indoor map") { screen.findViewById<TextView>(R.id.tvNoIndoorMap)?.text?.toString() == "No indoor map yet." }

        screen.findViewById<CheckBox>(R.id.cbMap).performClick()
        until("the map tab") { shown(screen) is MapFragment }
        val map = StationMap()
        (shown(screen) as MapFragment).onMapReady(map.map)
        // The map has one marker, at the Hall's latitude of 25.01.
        assertEquals(1, map.markers.size)
        assertEquals(25.01, map.markers[0].position.latitude, 1e-9)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.divider_underRv).visibility)

        // The Garage Station has never been online.
        StationSupport.row(pager, R.id.tvT4Name, "Garage")!!.performClick()
        until("the Garage's trackers tab") {
            shown(screen) is DisplayG3Fragment && screen.findViewById<TextView>(R.id.tvFoundNoG3)?.text?.toString() == "The Station is offline."
        }
        // The Garage's status icon is not selected, and the Hall's row is dimmed below full alpha
        // now that it is no longer chosen.
        assertFalse(StationSupport.row(pager, R.id.tvT4Name, "Garage")!!.findViewById<ImageView>(R.id.ivT4Status).isSelected)
        assertTrue(StationSupport.row(pager, R.id.tvT4Name, "Hall")!!.alpha < 1f)

        screen.findViewById<ImageView>(R.id.ivStationEdit).performClick()
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(StationEditActivity::class.java.name, edit.component!!.className)
        // The edit screen receives the selected Station, here the Garage, as JSON.
        assertEquals(garage.T4_ID, Gson().fromJson(edit.getStringExtra(StationKeys.t4Info), T4Info::class.java).T4_ID)
    }

    @Test
    fun afterItsLastStationLeavesTheDashboardHasNothingToEdit() {
        StationSupport.signIn("dashboard-last@example.com")
        val porch = StationSupport.boundStation("A4:CF:12:00:00:22", "Porch", 25.07, 121.57, "9 Porch Way")
        val controller = Robolectric.buildActivity(StationDisplayActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), StationDisplayActivity::class.java)).setup()
        val screen = controller.get()
        StationSupport.onScreen(screen)
        val pager = (screen.findViewById<ViewPager2>(R.id.vpT4List).getChildAt(0) as RecyclerView)
        until("the Station") { StationSupport.names(pager, R.id.tvT4Name) == listOf("Porch") }

        // The Station is unassigned while the dashboard is stopped, so the restart and resume must
        // reload the list.
        controller.pause().stop()
        StationSupport.unassign(porch.T4_ID)
        controller.restart().resume()
        until("no Stations") { pager.adapter?.itemCount == 0 }
        screen.findViewById<ImageView>(R.id.ivStationEdit).performClick()
        // With no Station, the edit button starts nothing.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    /**
     * The fragment now in the clFragments container.
     */
    private fun shown(screen: StationDisplayActivity) = screen.supportFragmentManager.findFragmentById(R.id.clFragments)

    /** A tracker of the account whose last sighting the cloud has from a Station. */
    private fun trackerSeenBy(email: String, id: String, name: String, t4Id: String, at: Long) {
        // The sighting's coordinates are sent as strings, and both of its times carry the same
        // value.
        val seen = JsonObject().apply {
            addProperty("gps_latitude", "25.01")
            addProperty("gps_longitude", "121.51")
            addProperty("reason_code", 402)
            addProperty("scaned_at", at)
            addProperty("sender_device_id", t4Id)
            addProperty("created_at", at)
        }
        StandInCloud.get().devices().addDevice(email, JsonObject().apply {
            addProperty("device_id", id)
            addProperty("app_name", "tracmo")
            addProperty("name", name)
            // The MAC is a fixed prefix followed by the id split into pairs, so 1A2B3C4D gives
            // C0:1A:1A:2B:3C:4D.
            addProperty("mac_address", "C0:1A:" + id.chunked(2).joinToString(":"))
            add("last_location_info", seen)
        })
    }
}

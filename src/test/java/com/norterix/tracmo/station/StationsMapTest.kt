/*
 * Checks StationActivity, the screen that marks the account's Stations on a map and lists them as
 * icons. Each test binds Stations through the app's own calls. It then hands the screen a
 * StationMap, a GoogleMap whose calls are recorded, in place of the one Play services would
 * supply. The first test walks the details panel, the indoor-map toggle, the edit screen and the
 * up arrow. The second expires the access token to see the list the screen saved last, and the
 * third makes the map ready only after the list has loaded.
 */
package com.norterix.tracmo.station

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationActivity
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.station.StationSupport.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StationsMapTest {

    /**
     * Opens the screen as it is after a Station is added. With mapFirst, the map is handed over
     * between create and start, as getMapAsync would do. Without it, the map stays unready until
     * the test calls onMapReady itself.
     */
    private fun open(map: StationMap, mapFirst: Boolean = true): ActivityController<StationActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), StationActivity::class.java)
            .putExtra(StationKeys.addNewStation, true)
        val controller = Robolectric.buildActivity(StationActivity::class.java, intent).create()
        if (mapFirst) controller.get().onMapReady(map.map)
        controller.start().resume().visible()
        StationSupport.onScreen(controller.get())
        return controller
    }

    private fun icon(screen: StationActivity, position: Int): View {
        val icons = screen.findViewById<RecyclerView>(R.id.rvStationIcons)
        // Called with an empty name only to measure and lay out the list, so that view holders
        // exist for findViewHolderForAdapterPosition; the !! fails the test if the position has
        // not been laid out.
        StationSupport.row(icons, R.id.tvName, "")
        return icons.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theStationsAreMarkedOnTheMapWithTheirDetailsIndoorMapAndEditScreen() {
        StationSupport.signIn("stations-map@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:06", "Hall", 25.01, 121.51, "2 Hall Street")
        val garage = StationSupport.boundStation("A4:CF:12:00:00:07", "Garage", 25.03, 121.53, "5 Garage Lane")
        StationSupport.uploadIndoorMap(hall.T4_ID, 10, 20)
        StationSupport.uploadPhoto(hall.T4_ID)

        val map = StationMap()
        val screen = open(map).get()
        until("a marker for each Station") { map.markers.size == 2 }
        // Markers are compared by latitude as a set, so their order does not matter.
        assertEquals(setOf(25.01, 25.03), map.markers.map { it.position.latitude }.toSet())
        until("an icon for each Station") { screen.findViewById<RecyclerView>(R.id.rvStationIcons).adapter?.itemCount == 2 }

        icon(screen, 0).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutNav).visibility)
        assertEquals("Hall", screen.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("2 Hall Street", screen.findViewById<TextView>(R.id.tvAddress).text.toString())
        val toggle = screen.findViewById<ImageView>(R.id.ivIndoorToggle)
        // Hall has an indoor map, uploaded above, so its toggle shows; each tap flips the indoor
        // map between visible and gone.
        assertEquals(View.VISIBLE, toggle.visibility)
        toggle.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivIndoorMap).visibility)
        toggle.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivIndoorMap).visibility)

        icon(screen, 1).performClick()
        assertEquals("Garage", screen.findViewById<TextView>(R.id.tvName).text.toString())
        // Garage has no indoor map, so the same toggle view is hidden.
        assertEquals(View.GONE, toggle.visibility)
        screen.findViewById<View>(R.id.layoutNav).performClick()
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(StationEditActivity::class.java.name, edit.component!!.className)
        // The edit screen gets the Station as Gson JSON under StationKeys.t4Info; only its T4_ID
        // is compared.
        assertEquals(garage.T4_ID, Gson().fromJson(edit.getStringExtra(StationKeys.t4Info), T4Info::class.java).T4_ID)

        // Opened after adding a Station, the screen goes back to the main screen.
        StationSupport.navigateUp(screen.findViewById<Toolbar>(R.id.toolbar))
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun withoutTheCloudTheScreenShowsTheStationsItSavedLast() {
        StationSupport.signIn("stations-offline@example.com")
        StationSupport.boundStation("A4:CF:12:00:00:08", "Attic", 25.05, 121.55, "8 Attic Road")
        val map = StationMap()
        val first = open(map)
        until("the marker") { map.markers.size == 1 }
        // The first visit, made with a working token, lets the screen save the Station list; the
        // activity is then torn down before the offline visit.
        first.pause().stop().destroy()

        // The cloud no longer answers this phone.
        RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
            .edit().putString("access_token", "expired").commit()
        val screen = open(StationMap(), mapFirst = false).get()
        until("the offline note") { screen.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        // The map is handed over only after the offline note shows, so the saved Station must
        // still reach the panel at that point.
        screen.onMapReady(StationMap().map)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutNav).visibility)
        assertEquals(screen.getString(R.string.caution_c_no_internet), screen.findViewById<TextView>(R.id.tvError).text.toString())
        assertEquals("Attic", screen.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvAddress).visibility)
        // Offline, the panel shows the saved name but hides the address and the edit button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivEdit).visibility)
    }

    @Test
    fun aMapThatIsReadyAfterTheStationListStillGetsTheMarkers() {
        StationSupport.signIn("stations-map-late@example.com")
        StationSupport.boundStation("A4:CF:12:00:00:21", "Porch", 25.07, 121.57, "9 Porch Way")
        val map = StationMap()
        val screen = open(map, mapFirst = false).get()
        until("the Station's icon") { screen.findViewById<RecyclerView>(R.id.rvStationIcons).adapter?.itemCount == 1 }
        screen.onMapReady(map.map)
        until("its marker") { map.markers.size == 1 }
        // The latitude is a Double, so it is compared with a 1e-9 tolerance.
        assertEquals(25.07, map.markers[0].position.latitude, 1e-9)
    }
}

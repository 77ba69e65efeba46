/*
 * Checks that the main screen and the Paper-saved Station list follow changes made to the account
 * from elsewhere. A Station is bound through the app's own call, and then the cloud sends a push
 * of type main. After that, the saved list must read just that Station, and the main grid must
 * gain a Station tile that opens the Station dashboard. Unassigning the Station and opening the
 * add screen must then empty the saved list again.
 */
package com.norterix.tracmo.station

import android.widget.AdapterView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.activity.StationDisplayActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.activity.AddPortalActivity
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.station.StationSupport.until
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationListFreshTest {

    /**
     * Names of the Stations saved under StationKeys.savedT4, in saved order; an absent entry reads
     * as an empty list.
     */
    private fun savedNames() = Paper.book().read<List<T4Info>>(StationKeys.savedT4, listOf())!!.map { it.t4Name }

    /** Where the main grid shows the Station tile, or -1. */
    private fun stationTile(): Int {
        val grid = TracMoApp.gridAdapter ?: return -1
        // First grid position whose item has type 0 and button code 5; firstOrNull yields null
        // when none matches, which becomes -1.
        return (0 until grid.count).firstOrNull { (grid.getItem(it) as TObject).let { t -> t.type == 0 && t.btnCode == 5 } } ?: -1
    }

    @Test
    fun theMainScreenGainsTheStationTileWhenTheCloudSaysTheAccountChangedAndTheSavedListFollowsTheCloud() {
        StationSupport.signIn("fresh-list@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("the main grid") { TracMoApp.gridAdapter != null && TracMoApp.gridAdapter.count > 0 }
        // Before any Station is bound, the grid must have no Station tile.
        assertEquals(-1, stationTile())

        // A Station bound from another phone of the account; the cloud's "main" push tells this one.
        val hall = StationSupport.boundStation("A4:CF:12:00:00:10", "Hall", 25.01, 121.51, "2 Hall Street")
        FirebaseMessaging.getInstance().deliver(RemoteMessage.Builder("cloud").addData("message", "{\"type\":\"main\"}").build())
        until("the saved Stations") { savedNames() == listOf("Hall") }
        until("the Station tile") { stationTile() >= 0 }
        val grid = main.findViewById<AdapterView<*>>(R.id.dynamic_grid)
        // The click is made with no view; the position and the id are both the tile's index.
        grid.performItemClick(null, stationTile(), stationTile().toLong())
        assertEquals(StationDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Removed from another phone: the add screen reads the list again before a Station is added.
        StationSupport.unassign(hall.T4_ID)
        Robolectric.buildActivity(AddPortalActivity::class.java).setup()
        until("the saved list emptied") { savedNames().isEmpty() }
    }
}

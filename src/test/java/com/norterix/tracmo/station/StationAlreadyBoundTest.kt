/*
 * Covers the two ways the setup refuses a Station. A Station bound to another account is unlocked
 * and then refused by the cloud. The setup stays on its BLE step until the dialog's button ends
 * it. A Station already in the phone's saved list is turned away with its own message and is never
 * unlocked.
 */
package com.norterix.tracmo.station

import android.view.View
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.Station.views.StationBleFragment
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.R
import com.norterix.tracmo.station.StationSupport.until
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StationAlreadyBoundTest {

    @Test
    fun aStationOfAnotherAccountIsRefusedByTheCloudAndTheSetupEnds() {
        StationSupport.signIn("first-owner@example.com")
        // The first account binds the Station, then a second account signs in and finds the same
        // MAC nearby.
        StationSupport.boundStation("A4:CF:12:00:00:11", "Theirs", 25.01, 121.51, "1 Other Road")
        StationSupport.signIn("second-owner@example.com")
        val station = StationSupport.stationNearby("A4:CF:12:00:00:11")

        val controller = StationSupport.wifiSetup()
        val screen = controller.get()
        until("the cloud's answer") { StationSupport.message() != null }
        assertEquals("Failed" to "This Station is bound to another account", StationSupport.message())
        // The Station is unlocked before the cloud answers, so the refusal comes after the unlock.
        assertTrue(station.isUnlocked)
        assertTrue(StationSupport.shown(screen) is StationBleFragment)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        // The dialog's button closes the setup.
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aStationAlreadyOnTheAccountIsNotSetUpAgain() {
        StationSupport.signIn("already-mine@example.com")
        StationSupport.boundStation("A4:CF:12:00:00:12", "Mine", 25.01, 121.51, "1 My Road")
        // Fills the Stations saved on the phone; the setup checks the found Station against this
        // list.
        StationUtil.fetchStationMain(RuntimeEnvironment.getApplication())
        until("the saved Stations") { Paper.book().read<List<T4Info>>(StationKeys.savedT4, listOf())!!.size == 1 }
        val station = StationSupport.stationNearby("A4:CF:12:00:00:12")

        val controller = StationSupport.wifiSetup()
        until("the message") { StationSupport.message() != null }
        assertEquals("Station already added" to "This Station has already been added.", StationSupport.message())
        // This Station is turned away before any unlock, unlike one of another account.
        assertFalse(station.isUnlocked)
        controller.pause().stop().destroy()
    }
}

/*
 * Exercises a Station's firmware check and remote update from its info screen. The Station is
 * signed in, found nearby, joined to home Wi-Fi and bound as Hall. Its info screen is then built
 * from the intent that the edit screen's info button started. A first check, with nothing newer
 * published, must show the already-updated message. After the cloud publishes 1.0.6, a second
 * check must offer the update. Confirming it must leave the cloud record on 1.0.6, with the
 * waiting dialog closed and no message left.
 */
package com.norterix.tracmo.firmware

import android.view.View
import android.widget.Button
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.StationInfoActivity
import com.norterix.tracmo.station.StationSupport
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A Station's firmware check on its info screen, and the update by remote command. */
@RunWith(RobolectricTestRunner::class)
class StationFirmwareUpdateTest {

    @Test
    fun checkSaysUpToDateUntilNewFirmwareIsOutThenTheStationUpdatesOnConfirm() {
        StationSupport.signIn("station-fw@example.com")
        StationSupport.stationNearby("A4:CF:12:00:00:1F").joined(HOME_WIFI)
        val hall = StationSupport.boundStation("A4:CF:12:00:00:1F", "Hall", 25.01, 121.51, "2 Hall Street")
        val edit = StationSupport.editScreen("Hall")
        edit.findViewById<Button>(R.id.btnStationInfo).performClick()
        val info = Robolectric.buildActivity(StationInfoActivity::class.java,
            StationSupport.started(edit, StationInfoActivity::class.java)).setup().get()
        val check = info.findViewById<View>(R.id.btCheckUpdate)

        check.performClick()
        StationSupport.until("up to date") { StationSupport.message()?.second == info.getString(R.string.fw_already_updated) }
        ShadowDialog.getLatestDialog().dismiss()

        StandInCloud.get().firmware().publishStationFirmware("1.0.6")
        check.performClick()
        // The expected offer is the format resource filled with "Station", so the wait compares
        // against the exact text the dialog shows.
        val ask = String.format(info.getString(R.string.caution_c_fw_start_upgrade_t4), "Station")
        StationSupport.until("the update offer") { StationSupport.message()?.second == ask }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        StationSupport.until("the Station updated and the wait over") {
            // Both conditions must hold: the cloud record can already read 1.0.6 while the waiting
            // dialog is still showing.
            StationSupport.cloudStation(hall.T4_ID)?.firmwareVersion == "1.0.6" && !ShadowDialog.getLatestDialog().isShowing
        }
        // Once the wait is over, the screen must have no message left up.
        assertEquals(null, StationSupport.message())
    }
}

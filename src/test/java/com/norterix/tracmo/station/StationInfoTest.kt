/*
 * Checks the Station information screen reached from a bound Station's edit screen, and the
 * problem report it sends by mail. The test signs in, puts a Station in reach on the home network
 * and binds it through the app's own call. It then follows the intent the edit screen starts into
 * StationInfoActivity. The report button's chooser is unwrapped to check the mail's recipient and
 * the account, serial and firmware lines of its body.
 */
package com.norterix.tracmo.station

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.activity.StationInfoActivity
import com.norterix.tracmo.station.StationSupport.HOME_WIFI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class StationInfoTest {

    @Test
    fun theInfoScreenShowsTheStationsSerialActivationAndFirmwareAndReportsAProblemByMail() {
        StationSupport.signIn("station-info@example.com")
        StationSupport.stationNearby("A4:CF:12:00:00:0D").joined(HOME_WIFI)
        val hall = StationSupport.boundStation("A4:CF:12:00:00:0D", "Hall", 25.01, 121.51, "2 Hall Street")
        val edit = StationSupport.editScreen("Hall")
        assertEquals("Station information", edit.findViewById<Button>(R.id.btnStationInfo).text.toString())
        edit.findViewById<Button>(R.id.btnStationInfo).performClick()

        val info = Robolectric.buildActivity(StationInfoActivity::class.java,
            StationSupport.started(edit, StationInfoActivity::class.java)).setup().get()
        assertEquals("A4:CF:12:00:00:0D", info.findViewById<EditText>(R.id.infoSerial).text.toString())
        assertEquals("1.0.5", info.findViewById<EditText>(R.id.infoFirmware).text.toString())
        // The activation time is the bind time in seconds, times 1000 for milliseconds, formatted
        // in the test JVM's default time zone; the screen must show that same text.
        assertEquals(SimpleDateFormat("yyyy/MM/dd HH:mm").format(hall.bindTime * 1000),
            info.findViewById<EditText>(R.id.infoActivation).text.toString())

        info.findViewById<Button>(R.id.btnReport).performClick()
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the mail intent itself in EXTRA_INTENT; the !! fails the test if it
        // is missing.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf(info.getString(R.string.info_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Account: station-info@example.com\n"))
        assertTrue(text, text.contains("Serial number: A4:CF:12:00:00:0D\n"))
        assertTrue(text, text.contains("Firmware version: 1.0.5\n"))
    }
}

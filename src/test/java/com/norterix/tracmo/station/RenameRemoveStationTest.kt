/*
 * Checks renaming and removing a Station from its edit screen. A new name is saved when the
 * keyboard's Done is pressed and when Back leaves the screen, and it must reach both the Paper
 * list on the phone and the cloud. Removal needs a confirmed dialog and returns to the main
 * screen. The second test removes the Station from a second edit screen, then checks that a rename
 * from the first one fails and keeps it open, while a blank name closes it.
 */
package com.norterix.tracmo.station

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.activity.MainActivity
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.station.StationSupport.until
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RenameRemoveStationTest {

    /**
     * Reads the Stations saved on the phone under StationKeys.savedT4, an empty list if none, and
     * keeps only their names.
     */
    private fun savedNames() = Paper.book().read<List<T4Info>>(StationKeys.savedT4, listOf())!!.map { it.t4Name }

    @Test
    fun aStationIsRenamedWhenTheNameIsDoneOrTheScreenLeftAndRemovedAfterConfirming() {
        StationSupport.signIn("rename-remove@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:0E", "Hall", 25.01, 121.51, "2 Hall Street")

        val edit = StationSupport.editScreen("Hall")
        val name = edit.findViewById<EditText>(R.id.etStationName)
        assertEquals("Hall", name.text.toString())
        // The spaces around the name are expected to be trimmed before it is saved.
        name.setText(" Front Door ")
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Waits on the list on the phone, then checks that the cloud holds the same name.
        until("the new name") { savedNames() == listOf("Front Door") }
        assertEquals("Front Door", StationSupport.cloudStation(hall.T4_ID)!!.t4Name)

        name.setText("Porch")
        edit.onBackPressed()
        // The name is saved before the screen closes, so once it is finishing the cloud already
        // has Porch.
        until("the name saved on the way out") { edit.isFinishing }
        assertEquals("Porch", StationSupport.cloudStation(hall.T4_ID)!!.t4Name)

        val again = StationSupport.editScreen("Porch")
        again.findViewById<Button>(R.id.btnDeactivate).performClick()
        // The confirm dialog must show this title and text before anything is removed.
        assertEquals("Remove Station" to "Remove Porch from your account?", StationSupport.message())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        until("the removal") { again.isFinishing }
        assertNull(StationSupport.cloudStation(hall.T4_ID))
        val home = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The main screen is opened with FLAG_ACTIVITY_CLEAR_TOP, so the screens above it close.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        until("the list without it") { savedNames().isEmpty() }
    }

    @Test
    fun aStationGoneFromTheAccountCanNotBeRenamedAndTheScreenSaysSo() {
        StationSupport.signIn("rename-gone@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:0F", "Hall", 25.01, 121.51, "2 Hall Street")
        // This screen stays open while a second edit screen of the same Station removes it.
        val edit = StationSupport.editScreen("Hall")
        // Removed meanwhile from another phone.
        StationSupport.editScreen("Hall").apply {
            findViewById<Button>(R.id.btnDeactivate).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
            until("the removal") { isFinishing }
        }

        val name = edit.findViewById<EditText>(R.id.etStationName)
        name.setText("Porch")
        edit.onBackPressed()
        until("the failure") { StationSupport.message() != null }
        assertEquals("Failed" to "No such Station on this account", StationSupport.message())
        // On failure the screen stays open with the message.
        assertFalse(edit.isFinishing)
        // A blank name is not sent: the screen just closes.
        ShadowDialog.getLatestDialog().dismiss()
        name.setText("  ")
        edit.onBackPressed()
        // There is no wait here: with a blank name, Back finishes the screen at once.
        assertTrue(edit.isFinishing)
    }
}

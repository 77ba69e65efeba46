/*
 * Drives a Station's indoor-map flow from its edit screen: a picture from the gallery or another
 * Station's map is chosen, the indoor screen opens, a pin may be placed or removed, and OK saves
 * to the cloud. indoorSheet opens the sheet and returns it with its edit screen. indoorScreen
 * builds the indoor activity from whichever intent was started and waits until its PinView has an
 * image and is ready. Each test then reads the Station back from the cloud to check its map id and
 * pin coordinates.
 */
package com.norterix.tracmo.station

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norterix.tracmo.R
import com.norterix.tracmo.StandInCloud
import com.norterix.tracmo.Station.activity.ExistingIndoorMapActivity
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.activity.StationIndoorActivity
import com.norterix.tracmo.Station.views.IndoorEditFragment
import com.norterix.tracmo.Station.views.PinView
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.station.StationSupport.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class IndoorMapTest {

    /** The dashboard, the chosen Station's edit screen, and its indoor-map sheet open on it. */
    private fun indoorSheet(stationName: String): Pair<StationEditActivity, IndoorEditFragment> {
        // The edit screen is returned with the sheet because the tests read the activity's shadow
        // to see what the sheet's buttons start.
        val edit = StationSupport.editScreen(stationName)
        edit.findViewById<Button>(R.id.btnIndoor).performClick()
        // The sheet appears after the click rather than during it, so the test waits for the
        // fragment tagged IndoorEditFragment to have a view; the cast on the next line relies on
        // that same tag.
        until("the indoor-map sheet") { edit.supportFragmentManager.findFragmentByTag("IndoorEditFragment")?.view != null }
        return edit to edit.supportFragmentManager.findFragmentByTag("IndoorEditFragment") as IndoorEditFragment
    }

    private fun indoorScreen(intent: Intent): StationIndoorActivity {
        assertEquals(StationIndoorActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume, so its layout exists before
        // the map is looked up.
        val screen = Robolectric.buildActivity(StationIndoorActivity::class.java, intent).setup().get()
        StationSupport.onScreen(screen)
        val map = screen.findViewById<PinView>(R.id.ivIndoorMap)
        // isReady is read only after a draw pass, so each poll draws the map again before checking
        // it.
        until("the indoor map") { map.hasImage() && drawn(map).isReady }
        return screen
    }

    private fun drawn(view: PinView): PinView {
        // The bitmap is at least 1×1 because Bitmap.createBitmap rejects a zero width or height,
        // which a view has before its first layout.
        view.draw(Canvas(Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        return view
    }

    private fun tap(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Both events share one down time, and the up comes 50 ms later at the same point, so the
        // pair reads as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun aPictureFromTheGalleryBecomesTheStationsIndoorMapWithThePinWhereTapped() {
        StationSupport.signIn("indoor-new@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:09", "Hall", 25.01, 121.51, "2 Hall Street")
        val (edit, sheet) = indoorSheet("Hall")
        // No map yet anywhere: nothing to reuse and no pin to move.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.btnExisting).visibility)
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.btnIndoorLoc).visibility)

        sheet.requireView().findViewById<Button>(R.id.btnAlbum).performClick()
        // The album button starts a GET_CONTENT pick for a result; the shadow records it instead
        // of opening a gallery.
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = StationSupport.jpegFile("floor.jpg")
        // Hands the edit screen a RESULT_OK answer whose data is a file Uri of the test JPEG, as a
        // gallery would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val screen = indoorScreen(StationSupport.started(edit, StationIndoorActivity::class.java))
        assertEquals("Hall", screen.findViewById<TextView>(R.id.tvStationName).text.toString())
        val map = screen.findViewById<PinView>(R.id.ivIndoorMap)
        tap(map, map.width / 2f, map.height / 2f)
        // An x of at least zero is taken as the sign that the tap placed the pin.
        until("the pin") { screen.pinPoint!!.x >= 0 }
        val pin = screen.pinPoint!!
        screen.findViewById<Button>(R.id.btnIndoorMapOK).performClick()
        // The screen finishes once the OK press has saved, so finishing marks the end of the
        // upload.
        until("the upload") { screen.isFinishing }

        val saved = StationSupport.cloudStation(hall.T4_ID)!!
        // indoorX is a whole number and toInt truncates, so a pin at x 240.7 is expected as 240.
        assertEquals(pin.x.toInt(), saved.indoorX)
        assertEquals(pin.y.toInt(), saved.indoorY)
        // mapId is a URL the uploaded picture is read back from; its bytes must equal the picked
        // file's.
        assertArrayEquals(picture.readBytes(), URL(saved.mapId).readBytes())
    }

    @Test
    fun anotherStationsMapIsReusedAndAStationsOwnPinCanBeRemoved() {
        StationSupport.signIn("indoor-reuse@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:0A", "Hall", 25.01, 121.51, "2 Hall Street")
        val garage = StationSupport.boundStation("A4:CF:12:00:00:0B", "Garage", 25.03, 121.53, "5 Garage Lane")
        // Gives the Hall a map with its pin at (10, 20); the returned id is the map the Garage
        // should end up sharing.
        val hallMap = StationSupport.uploadIndoorMap(hall.T4_ID, 10, 20)

        val (edit, sheet) = indoorSheet("Garage")
        sheet.requireView().findViewById<Button>(R.id.btnExisting).performClick()
        val choose = shadowOf(edit).nextStartedActivityForResult
        val existing = Robolectric.buildActivity(ExistingIndoorMapActivity::class.java, choose.intent).setup().get()
        val maps = existing.findViewById<RecyclerView>(R.id.rvIndoorPhotos)
        // Only Stations that have a map are listed, so the Garage does not appear.
        assertEquals(listOf("Hall"), StationSupport.names(maps, R.id.tvUsedStation))
        StationSupport.row(maps, R.id.tvUsedStation, "Hall")!!.performClick()
        assertTrue(existing.isFinishing)
        val chosen = shadowOf(existing)
        // Forwards the chooser's result code and data to the edit screen, which then starts the
        // indoor screen with the chosen map.
        shadowOf(edit).receiveResult(choose.intent, chosen.resultCode, chosen.resultIntent)
        val reuse = indoorScreen(shadowOf(edit).nextStartedActivity)
        reuse.findViewById<Button>(R.id.btnIndoorMapOK).performClick()
        until("the update") { reuse.isFinishing }
        val moved = StationSupport.cloudStation(garage.T4_ID)!!
        assertEquals(hallMap, moved.mapId)
        // OK was pressed with no tap, and a Station without a pin of its own is expected to read
        // -1000.
        assertEquals(-1000, moved.indoorX)

        // The Hall's own map opens with its pin, which can be taken off.
        val (hallEdit, hallSheet) = indoorSheet("Hall")
        hallSheet.requireView().findViewById<Button>(R.id.btnIndoorLoc).performClick()
        val own = indoorScreen(shadowOf(hallEdit).nextStartedActivity)
        val remove = own.findViewById<ImageView>(R.id.ivRemovePin)
        until("the saved pin") { remove.visibility == View.VISIBLE }
        // The pin comes back at the x the Hall's map was uploaded with.
        assertEquals(10f, own.pinPoint!!.x)
        remove.performClick()
        own.findViewById<Button>(R.id.btnIndoorMapOK).performClick()
        until("the update") { own.isFinishing }
        val hallNow: T4Info = StationSupport.cloudStation(hall.T4_ID)!!
        assertEquals(hallMap, hallNow.mapId)
        // After removal indoorX reads -1000, the same as for the Garage, which never had a pin.
        assertEquals(-1000, hallNow.indoorX)
        assertNotEquals(hallNow.mapId, "")
    }
}

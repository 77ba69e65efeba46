/*
 * Checks that picking an album picture on the Station edit screen crops it, shows it and uploads
 * it as the Station's photo. Tapping the photo area opens the StationBottomFragment sheet. Its
 * album button starts ImageCropActivity for a result, and the test answers that request with the
 * path of a small JPEG it wrote to the cache. The cloud's photo URL must then serve exactly those
 * bytes, and the sheet must close.
 */
package com.norterix.tracmo.station

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.views.StationBottomFragment
import com.norterix.tracmo.activity.ImageCropActivity
import com.norterix.tracmo.station.StationSupport.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StationPhotoTest {

    @Test
    fun aCroppedPictureFromTheAlbumBecomesTheStationsPhoto() {
        StationSupport.signIn("station-photo@example.com")
        val hall = StationSupport.boundStation("A4:CF:12:00:00:0C", "Hall", 25.01, 121.51, "2 Hall Street")
        val edit = StationSupport.editScreen("Hall")

        edit.findViewById<View>(R.id.rlEditPhoto).performClick()
        // The sheet is found by its tag, and its view exists only after the fragment transaction
        // runs, so the looper is run until the view is there.
        until("the picture sheet") { edit.supportFragmentManager.findFragmentByTag("StationBottomFragment")?.view != null }
        val sheet = edit.supportFragmentManager.findFragmentByTag("StationBottomFragment") as StationBottomFragment
        // A photo is a new picture, never another Station's indoor map.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.btnExisting).visibility)

        sheet.requireView().findViewById<Button>(R.id.btnAlbum).performClick()
        val crop = shadowOf(edit).nextStartedActivityForResult
        assertEquals(ImageCropActivity::class.java.name, crop.intent.component!!.className)
        assertEquals(2, crop.intent.getIntExtra("extra", 0))
        val picture = StationSupport.jpegFile("hall.jpg")
        // The crop result is delivered through the same intent, which ties it to the request the
        // edit screen made.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("image-path", picture.path))

        assertTrue(edit.findViewById<ImageView>(R.id.ivStationEditPic).drawable is RoundedBitmapDrawable)
        until("the photo in the cloud") { StationSupport.cloudStation(hall.T4_ID)!!.photo!!.isNotEmpty() }
        assertArrayEquals(picture.readBytes(), URL(StationSupport.cloudStation(hall.T4_ID)!!.photo).readBytes())
        until("the sheet closed") { edit.supportFragmentManager.findFragmentByTag("StationBottomFragment") == null }
    }
}

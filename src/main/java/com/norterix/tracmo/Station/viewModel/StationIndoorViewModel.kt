/*
 * Prepares indoor map images and passes uploads and updates for T4 stations to
 * StationIndoorApiRepository, whose work is released in onCleared. Before an upload, compressImage
 * returns files of at most 1,000,000 bytes unchanged. Larger files are decoded, shrunk if either
 * side reaches 3600 px, rotated by their EXIF orientation, and re-encoded as a JPEG at quality 50
 * into a temp file.
 */
package com.norterix.tracmo.Station.viewModel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.norterix.tracmo.Station.Repository.StationIndoorApiRepository
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.UpdateExistingIndoor
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

class StationIndoorViewModel(private val app: Application) : AndroidViewModel(app) {

    private val indoorApiRepository: StationIndoorApiRepository by lazy {StationIndoorApiRepository(app)}
    private val tag = StationIndoorViewModel::class.java.simpleName

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Other values, including flips and
     * read failures, give 0, which yields an identity matrix.
     */
    private fun exifRotationMatrix(file: File): Matrix {
        val path = file.path
        var rotationInDegrees = 0
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            rotationInDegrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val matrix = Matrix()
        matrix.postRotate(rotationInDegrees.toFloat())
        return matrix
    }

    /**
     * compressImage runs on the caller's thread before the repository call, so decoding and
     * encoding block that thread.
     */
    fun uploadImage(t4Id: String,
                    f: File,
                    indoorX: Int,
                    indoorY: Int,
                    responseFn: (response: ServerResponse) -> Unit,
                    errorFn: (throwable: Throwable) -> Unit) {
        indoorApiRepository.uploadMap(t4Id, compressImage(f), indoorX, indoorY, responseFn, errorFn)
    }

    fun updateExisting(updateExistingIndoor: UpdateExistingIndoor,
                       responseFn: (response: ServerResponse) -> Unit,
                       errorFn: (throwable: Throwable) -> Unit) {
        indoorApiRepository.updateIndoor(updateExistingIndoor, responseFn, errorFn)
    }

    private fun compressImage(srcFile: File): File {
        Log.i(tag, "Image Size: ${srcFile.length()/1000.0/1000.0} MB")
        // Only files above 1,000,000 bytes are re-encoded. Smaller ones also skip the EXIF
        // rotation.
        if(srcFile.length() > 1000000L) {
            var bitmap = BitmapFactory.decodeFile(srcFile.path)
            Log.i(tag, "Image Width: ${bitmap.width} Image Height: ${bitmap.height}")
            if (bitmap.width >= 3600 || bitmap.height >= 3600) {
                // Divides by the longer side so that side becomes 3600. For example, 4000x3000
                // gives a ratio of about 1.11 and a result of 3600x2700.
                val ratio = max(bitmap.width, bitmap.height)/3600.0
                val adjustedWidth = (bitmap.width/ratio).toInt()
                val adjustedHeight = (bitmap.height/ratio).toInt()
                // Scale the whole image down first, then apply the EXIF rotation
                val scaled = Bitmap.createScaledBitmap(bitmap, adjustedWidth, adjustedHeight, true)
                // The crop covers the whole scaled bitmap. A 90 or 270 degree rotation swaps the
                // output width and height.
                bitmap = Bitmap.createBitmap(scaled, 0, 0, adjustedWidth, adjustedHeight, exifRotationMatrix(srcFile), true)
                Log.i(tag, "(Scaled)Image Width: ${bitmap.width} Image Height: ${bitmap.height}")
            } else {
                // Images under 3600 px are still re-created here, so the EXIF rotation is applied.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, exifRotationMatrix(srcFile), true)
            }

            // Written in the default temp directory, and use closes the stream after compressing.
            val file = File.createTempFile("CompressImage", ".jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
            }
            Log.i(tag, "(Scaled)File path: ${file.path}, File Size: ${file.length()/1000.0/1000.0} MB")
            return file
        }
        return srcFile
    }

    override fun onCleared() {
        super.onCleared()
        // Lets the repository release its pending work when the view model is destroyed.
        indoorApiRepository.clear()
    }
}

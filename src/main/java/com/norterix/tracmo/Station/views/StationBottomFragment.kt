/*
 * Bottom sheet that lets the user pick an image by camera, by album or from a list of existing
 * indoor maps, and handles the pick in onActivityResult. If the host is StationEditActivity, the
 * image is a station photo: it is compressed, shown as a circle and uploaded while the sheet
 * closes at once. Otherwise it is an indoor map: a progress dialog opens, and a new image is
 * compressed, uploaded and shown in the host's PinView, while an existing map's URL is sent as an
 * update and loaded via Glide. Success of either writes the map id or URL to Paper and closes both
 * the dialog and the sheet.
 */
package com.norterix.tracmo.Station.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.Repository.StationApiRepository
import com.norterix.tracmo.Station.activity.ExistingIndoorMapActivity
import com.norterix.tracmo.Station.activity.StationEditActivity
import com.norterix.tracmo.Station.activity.StationIndoorActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.UpdateExistingIndoorService
import com.norterix.tracmo.Station.services.UploadMapService
import com.norterix.tracmo.Station.services.UploadStationPhotoService
import com.norterix.tracmo.activity.ImageCropActivity
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.data.UpdateExistingIndoor
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

class StationBottomFragment : BottomSheetDialogFragment() {
    val logTag = StationBottomFragment::class.java.simpleName
    /**
     * Request codes that onActivityResult matches to tell camera, album and existing-map results
     * apart in map mode; in photo mode the code is not checked.
     */
    private val cameraRequestCode = 101
    private val albumRequestCode = 102
    private val existingRequestCode = 103
    private lateinit var myView: View
    /**
     * Set only when the camera button starts the system camera in map mode; onActivityResult reads
     * it after a camera result, and reading it before it is set throws.
     */
    private lateinit var imgFile: File
    /**
     * Assigned in onActivityResult for map results only; the upload and update callbacks dismiss
     * it, so they rely on that assignment having happened first.
     */
    private lateinit var progDialog: WaitingDialog
    /**
     * Parsed on first use from the JSON string under the T4 info key in the arguments; if the
     * arguments bundle is missing, the non-null assertion throws here.
     */
    private val stationInfo by lazy {
        val stationInfo = Gson().fromJson(arguments!!.getString(StationKeys.t4Info), T4Info::class.java)
        stationInfo
    }
    /**
     * Chooses between the two modes: true only when the host is StationEditActivity. Otherwise the
     * sheet works on indoor maps, and showIndoorMap casts the host to StationIndoorActivity.
     */
    private val isStationPhoto by lazy {
        activity is StationEditActivity
    }
    /**
     * Existing indoor maps from the repository, read once; the assertion throws if the repository
     * returns null. removeExistingMap edits this same list, so the existing-map screen gets the
     * list without the station's current map.
     */
    private val indoorMapData by lazy {
        val data = StationApiRepository(activity!!).getExistingIndoorMaps()!!
        data
    }
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Each call builds a fresh Retrofit service proxy for one request.
     */
    private fun createUpdateService(): UpdateExistingIndoorService = RetrofitClient.retrofit.create(UpdateExistingIndoorService::class.java)
    private fun createUploadMapService(): UploadMapService = RetrofitClient.retrofit.create(UploadMapService::class.java)
    private fun createUploadPhotoService(): UploadStationPhotoService = RetrofitClient.retrofit.create(UploadStationPhotoService::class.java)

    @SuppressLint("CheckResult")
    private fun initBtns() {
        // Asks for storage permissions when the buttons are set up and ignores the answer; the
        // buttons below are wired whatever the user chooses.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribeBy {  }
        myView.findViewById<Button>(R.id.btnCamera).setOnClickListener {
            // Photo mode sends both camera and album to ImageCropActivity, told apart by the extra
            // 1 or 2; onActivityResult then reads the cropped path from the image-path extra.
            val intent = if (isStationPhoto) {
                Intent(activity, ImageCropActivity::class.java).apply {
                    putExtra("extra", 1)
                }
            } else {
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    // The camera writes the full-size picture to indoor.jpg in the app's pictures
                    // folder, shared through the authority made of the package name plus
                    // .provider; each capture overwrites the previous one.
                    imgFile = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
                    imgFile = File(imgFile, "indoor.jpg")
                    putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context!!, context!!.packageName + ".provider", imgFile))
                }
            }
            startActivityForResult(intent, cameraRequestCode)
        }
        myView.findViewById<Button>(R.id.btnAlbum).setOnClickListener {
            val intent = if (isStationPhoto) {
                Intent(activity, ImageCropActivity::class.java).apply {
                    putExtra("extra", 2)
                }
            } else {
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            }
            startActivityForResult(intent, albumRequestCode)
        }
        myView.findViewById<Button>(R.id.btnExisting).setOnClickListener {
            // Passes the filtered list as JSON; onActivityResult expects the chosen URL back under
            // the map URL key.
            val intent = Intent(activity, ExistingIndoorMapActivity::class.java).apply {
                putExtra(StationKeys.existingIndoor, Gson().toJson(indoorMapData))
            }
            startActivityForResult(intent, existingRequestCode)
        }
        myView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Drops the first map whose URL equals the station's map id. Returning right after removeAt
     * stops the loop from going on over a list that has just shrunk; any later duplicates stay.
     */
    private fun removeExistingMap() {
        indoorMapData.forEachIndexed { index, existingIndoorMap ->
            if(existingIndoorMap.mapUrl == stationInfo.mapId) {
                indoorMapData.removeAt(index)
                return
            }
        }
    }

    /**
     * Turns the file's EXIF orientation into a rotation matrix, so ORIENTATION_ROTATE_90 gives a
     * 90 degree rotation. Only the three plain rotations count; normal, mirrored or unreadable
     * orientations (the error is printed and mapped to 0) give no rotation.
     */
    private fun getRotationMatrix(file: File): Matrix {
        val rotation = try {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        val rotationInDegrees = when (rotation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> 0
        }
        return Matrix().apply { postRotate(rotationInDegrees.toFloat()) }
    }

    /**
     * Shows a local image in the host's PinView after clearing its pin, hides the OK button and
     * resets the host's pinPoint, so a pin has to be placed again on the new map. The cast throws
     * unless the host is StationIndoorActivity.
     */
    private fun showIndoorMap(path: String) {
        activity!!.findViewById<PinView>(R.id.ivIndoorMap).clearPin()
        activity!!.findViewById<PinView>(R.id.ivIndoorMap).setImage(ImageSource.uri(path))
        val btnIndoorMapOK = activity!!.findViewById<Button>(R.id.btnIndoorMapOK)
        btnIndoorMapOK.visibility = View.GONE
        val indoorActivity = activity as StationIndoorActivity
        indoorActivity.pinPoint = null
    }

    @SuppressLint("CheckResult")
    private fun loadIndoorMap(path: String) {
        // Clears the pin and recycles the view before Glide fetches the path as a bitmap. The
        // callbacks use the captured hostActivity rather than the fragment's activity property,
        // which is null once the fragment is detached.
        activity!!.findViewById<PinView>(R.id.ivIndoorMap).clearPin()
        activity!!.findViewById<PinView>(R.id.ivIndoorMap).recycle()
        val hostActivity = activity!!
        val requestBuilder = Glide.with(hostActivity).asBitmap().load(path)
        requestBuilder.listener(object : RequestListener<Bitmap> {
            // A failed load leaves the recycled view empty; returning false lets Glide go on with
            // its normal failure handling.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(indoorBitmap: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Hands the view its own immutable ARGB_8888 copy of Glide's bitmap; returning
                // false afterwards lets Glide pass the resource on to the target as well.
                val bitmap = indoorBitmap.copy(Bitmap.Config.ARGB_8888, false)
                val indoorMap: SubsamplingScaleImageView = hostActivity.findViewById<PinView>(R.id.ivIndoorMap)
                indoorMap.setImage(ImageSource.bitmap(bitmap!!))
                return false
            }
        })
        requestBuilder.into(ListenerOnlyTarget())
    }

    private fun showStationEditPic(imgPath: String) {
        // Decodes the compressed file into a circular drawable and puts it in the host's station
        // picture view.
        val editPic = RoundedBitmapDrawableFactory.create(activity!!.resources, imgPath)
        editPic.setCircular(true)
        activity!!.findViewById<ImageView>(R.id.ivStationEditPic).setImageDrawable(editPic)
    }

    @SuppressLint("CheckResult")
    private fun updateExistingIndoorMap(mapUrl: String) {
        val updateService = createUpdateService()
        val token = "Bearer " + context!!.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "")
        updateService.updateExistingIndoorWithRx(token, ApiConstants.apiVersion, UpdateExistingIndoor(stationInfo.T4_ID, mapUrl, -1000, -1000))
            .singleOrError()
            .doOnSuccess(MapUrlSaver(mapUrl))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(logTag, it.toString())
                    progDialog.dismiss()
                    activity?.let { host -> Toast.makeText(host, R.string.caution_c_internal_error, Toast.LENGTH_SHORT).show() }
                },
                onSuccess = {
                    Log.i(logTag, it.toString())
                    progDialog.dismiss()
                    dismiss()
                }
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myView = inflater.inflate(R.layout.fragment_station_bottom_sheet, container, false)
        // removeExistingMap must run before the size check, so a list that held only the station's
        // current map ends up empty and hides the Existing button.
        removeExistingMap()
        if(isStationPhoto || indoorMapData.size == 0) {
            myView.findViewById<Button>(R.id.btnExisting).visibility = View.GONE
        }
        initBtns()
        return myView
    }

    @SuppressLint("CheckResult")
    private fun uploadStationPhoto(file: File) {
        val uploadService = createUploadPhotoService()
        val token = "Bearer " + context!!.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "")
        uploadService.uploadStationPhotoWithRx(
            token,
            ApiConstants.apiVersion,
            stationInfo.T4_ID,
            RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
        )
            .singleOrError()
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Log.e(logTag, it.toString()) },
                onSuccess = { Log.i(logTag, it.toString()) }
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled results do nothing and leave the sheet open.
        if (resultCode == Activity.RESULT_OK) {
            if (isStationPhoto) {
                // In photo mode the request code is not checked: every OK result is treated as a
                // cropped image from ImageCropActivity.
                val cropped = intent!!.getStringExtra("image-path")
                val compressFile = compressImage(File(cropped))
                val path = compressFile.path
                showStationEditPic(path)
                uploadStationPhoto(compressFile)
                dismiss()
            } else {
                // Closed by the upload's or update's success or error handler, or below when the album gives no row.
                progDialog = UiUtils.showProgress(null, context)
                if (requestCode == cameraRequestCode) {
                    // The compressed picture is shown right away, before the upload finishes.
                    val compressFile = compressImage(imgFile)
                    uploadStationMap(compressFile)
                    val path = compressFile.path
                    showIndoorMap(path)
                } else if (requestCode == albumRequestCode) {
                    val albumImageUri = intent!!.data
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    // Resolves the picked content URI to a file path through the DATA column; a
                    // null cursor or an empty result only closes the progress dialog and keeps the
                    // sheet open.
                    val cursor: Cursor? = context!!.contentResolver.query(albumImageUri!!, filePathColumn, null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val path = cursor.getString(0)
                            cursor.close()
                            val compressFile = compressImage(File(path))
                            uploadStationMap(compressFile)
                            val mapPath = compressFile.path
                            showIndoorMap(mapPath)
                        } else {
                            cursor.close()
                            progDialog.dismiss()
                        }
                    } else {
                        progDialog.dismiss()
                    }
                } else if (requestCode == existingRequestCode) {
                    // The existing-map result carries a URL rather than a file, so it is sent as
                    // an update and loaded via Glide instead of being compressed and uploaded.
                    val path = intent!!.getStringExtra(StationKeys.mapUrl)!!
                    updateExistingIndoorMap(path)
                    loadIndoorMap(path)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun uploadStationMap(file: File) {
        val uploadService = createUploadMapService()
        val token = "Bearer " + context!!.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "")
        uploadService.uploadStationMapWithRx(
            token,
            ApiConstants.apiVersion,
            stationInfo.T4_ID,
            RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
        )
            .singleOrError()
            .doOnSuccess(object : Consumer<ServerResponse> {
                  override fun accept(response: ServerResponse) {
                      Log.i(logTag, response.toString())
                      if (response.code == 200) {
                          Paper.book().write(StationKeys.tempMapAddress, response.mapId!!)
                          Log.i(logTag, "Write Paper OK")
                      }
                  }
              })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(logTag, it.toString())
                    progDialog.dismiss()
                    activity?.let { host -> Toast.makeText(host, R.string.caution_c_internal_error, Toast.LENGTH_SHORT).show() }
                },
                onSuccess = {
                    progDialog.dismiss()
                    dismiss()
                }
            )
    }

    /**
     * Files of 1,000,000 bytes or less come back unchanged. Larger ones are decoded, scaled down
     * only when a side is 3600 px or more, and written as JPEG at quality 50 to a new temp file,
     * which is returned; the original file is left as it is. EXIF rotation is applied only on the
     * scaling path.
     */
    private fun compressImage(file: File): File {
        Log.i(logTag, "Image Size: ${file.length() / 1000.0 / 1000.0} MB")
        var fileObj = file
        if (file.length() > 1000000L) { // larger than 1 MB
            var bitmap = BitmapFactory.decodeFile(file.path)
            Log.i(logTag, "Image Width: ${bitmap.width} Image Height: ${bitmap.height}")
            if (bitmap.width >= 3600 || bitmap.height >= 3600) {
                // s turns the longer side into 3600. For 4800x3600, s ≈ 1.33, and the whole picture
                // is scaled to 3600x2700.
                val s = max(bitmap.width, bitmap.height) / 3600.0
                // Scales the bitmap first, then rotates it by the file's EXIF orientation in a
                // second createBitmap step.
                bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / s).toInt(), (bitmap.height / s).toInt(), true).let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, getRotationMatrix(file), true) }
                Log.i(logTag, "(Scaled)Image Width: ${bitmap.width} Image Height: ${bitmap.height}")
            }
            // Each call creates a new uniquely named file in the default temp directory.
            fileObj = File.createTempFile("CompressImage", ".jpg")
            FileOutputStream(fileObj).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 50, it) }
            Log.i(logTag, "(Scaled)File path: ${fileObj.path}, File Size: ${fileObj.length() / 1000.0 / 1000.0} MB")
        }
        return fileObj
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Empties viewCache if it exists; onDestroyView calls it once the view is torn down.
     */
    fun clearViewCache() { viewCache?.clear() }
}

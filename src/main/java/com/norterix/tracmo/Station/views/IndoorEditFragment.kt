/*
 * Shows a bottom sheet that lets the user choose an indoor map for the station described by the
 * host activity's intent: take a photo, pick one from the gallery, reuse an existing map, or go
 * straight to the indoor screen. Camera and gallery picks and results from the existing-maps
 * screen are written to Paper under "IndoorChooseResult" with a type code, then
 * StationIndoorActivity is started with the same station JSON. The view must exist before
 * onActivityCreated trims the existing-map list and hides buttons. Picker subscriptions are held
 * in a disposable set that is cleared on destroy.
 */
package com.norterix.tracmo.Station.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.mlsdev.rximagepicker.RxImageConverters
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.Repository.StationApiRepository
import com.norterix.tracmo.Station.activity.ExistingIndoorMapActivity
import com.norterix.tracmo.Station.activity.StationIndoorActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.data.ExistingIndoorMap
import com.norterix.tracmo.data.IndoorChooseVO
import com.norterix.tracmo.data.T4Info
import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class IndoorEditFragment : BottomSheetDialogFragment() {

    private val tag = IndoorEditFragment::class.java.simpleName

    /**
     * Matched against the incoming code in onActivityResult, where the parameter of the same name
     * shadows this field, hence this.requestCode there.
     */
    private val requestCode = 103

    /**
     * Parsed once, on first use, from the JSON extra of the host activity's intent;
     * openStationIndoorActivity forwards that same raw string.
     */
    private val t4Info: T4Info by lazy {
        val t4InfoJson = activity!!.intent.getStringExtra(StationKeys.t4Info)
        Gson().fromJson(t4InfoJson, T4Info::class.java)
    }

    /**
     * Fetched once and kept mutable: removeCurrentIndoorMap deletes the current station's map from
     * this same list, so the JSON later handed to ExistingIndoorMapActivity no longer contains it.
     */
    private val indoorMapData: MutableList<ExistingIndoorMap> by lazy {
        StationApiRepository(activity!!).getExistingIndoorMaps()!!
    }

    private val compositeDisposable by lazy { CompositeDisposable() }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so requireView() in these helpers finds the inflated layout;
        // the list is trimmed before the listener that serializes it is set up.
        removeCurrentIndoorMap()
        hideLocateButtonIfNoUrl()
        setupClickListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_indoor_edit, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a cancelled result, stores nothing but still closes the sheet
        // below.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            val mapUrl = data!!.getStringExtra(StationKeys.mapUrl)!!
            val indoorChooseVO = IndoorChooseVO(2, mapUrl)
            Log.i(tag, indoorChooseVO.toString())
            Paper.book().write<IndoorChooseVO>("IndoorChooseResult", indoorChooseVO)
            openStationIndoorActivity()
        }
        dismiss()
    }

    private fun pickImage(source: Sources) {
        val image = RxImagePicker
            .with(fragmentManager!!)
            .requestImage(source)
            .flatMap { uri ->
                val destination = createImageFile()
                RxImageConverters
                    .uriToFile(context!!, uri, destination)
            }
            // The file is copied on an I/O thread; the screen is opened and the sheet closed on the main one.
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file -> saveResult(file) }, { _ ->
                Log.e(tag, "pickImageFromSource error")
                // A failed pick or copy stores nothing; it only logs and closes the sheet.
                dismiss()
            })
        // Tracked so that onDestroy can drop the subscription if the fragment goes away before the
        // copy finishes.
        compositeDisposable.add(image)
    }

    private fun saveResult(file: File) {
        val uri = file.path
        // Type 1 carries a local file path, while onActivityResult writes type 2 with a map URL
        // under the same key, so the latest choice overwrites the earlier one.
        val indoorChooseVO: IndoorChooseVO = IndoorChooseVO(1, uri)
        Log.i(tag, indoorChooseVO.toString())
        Paper.book().write<IndoorChooseVO>("IndoorChooseResult", indoorChooseVO)
        openStationIndoorActivity()
        dismiss()
    }

    private fun setupClickListeners() {
        requireView().findViewById<Button>(ViewIds.btnCamera).setOnClickListener {
            pickImage(Sources.CAMERA)
        }
        requireView().findViewById<Button>(ViewIds.btnAlbum).setOnClickListener {
            pickImage(Sources.GALLERY)
        }
        requireView().findViewById<Button>(ViewIds.btnExisting).setOnClickListener {
            val intent = Intent(activity, ExistingIndoorMapActivity::class.java)
            intent.putExtra(StationKeys.existingIndoor, Gson().toJson(indoorMapData))
            startActivityForResult(intent, requestCode)
        }
        requireView().findViewById<Button>(ViewIds.btnIndoorLoc).setOnClickListener {
            // Writes nothing to Paper, so the indoor screen is opened with whatever was stored
            // under the key before.
            openStationIndoorActivity()
            dismiss()
        }
        requireView().findViewById<Button>(ViewIds.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    private fun openStationIndoorActivity() {
        val intent = Intent(activity, StationIndoorActivity::class.java)
        intent.putExtra(StationKeys.t4Info, activity!!.intent.getStringExtra(StationKeys.t4Info))
        startActivity(intent)
    }

    /**
     * 如果当前台站的室内地图存在于现有室内地图列表中，则将其从列表中删除。
     * 当列表长度为0时，隐藏相关按钮。
     */
    private fun removeCurrentIndoorMap() {
        // Scans the whole list, so if several entries match, mapPosition ends at the last one and
        // only that entry is removed: URLs [a, b, a] with mapId a give mapPosition 2, which leaves
        // [a, b].
        var mapPosition = -1
        var position = 0

        for (map in indoorMapData) {
            if (map.mapUrl == t4Info.mapId) {
                mapPosition = position
            }
            position++
        }
        if (mapPosition != -1) {
            indoorMapData.removeAt(mapPosition)
        }
        Log.i(tag, "size: ${indoorMapData.size}")

        // An empty list hides the existing-map button, whether it came back empty from the
        // repository or became empty after the removal.
        if (indoorMapData.size == 0) {
            val buttonExisting = requireView().findViewById<Button>(ViewIds.btnExisting)
            buttonExisting.visibility = View.GONE
        }
    }

    /**
     * 当站点没有室内地图的网址时，隐藏定位按钮。
     */
    private fun hideLocateButtonIfNoUrl() {
        if (t4Info.mapId.isNullOrEmpty()) {
            val btnIndoorLoc = requireView().findViewById<Button>(ViewIds.btnIndoorLoc)
            btnIndoorLoc.visibility = View.GONE
        }
    }

    private fun createImageFile(): File {
        val storageDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The name has the form <current millis>_image.jpeg and the file goes in the app-specific
        // Pictures directory.
        return File(storageDir, "${System.currentTimeMillis()}_image.jpeg")
    }

}

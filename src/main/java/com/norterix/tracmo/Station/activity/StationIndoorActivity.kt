/*
 * Lets the user place one pin on an indoor floor-plan image for a station and sends the pin's
 * image-pixel position through the view model. onCreate binds the station header, loads either a
 * newly picked picture handed over through Paper storage or the station's stored map, then
 * installs tap handling and the buttons. The pin position lives in pinPoint, which the map loader,
 * the tap handler, the remove button and the OK button all share. The OK button chooses one of
 * three view-model calls from the pick's picType, and each outcome closes the screen. Because the
 * pick is consumed on first read, onDestroy writes it back when the activity is only being
 * recreated.
 */
package com.norterix.tracmo.Station.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.github.florent37.viewtooltip.ViewTooltip
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.Station.viewModel.StationIndoorViewModel
import com.norterix.tracmo.Station.views.ListenerOnlyTarget
import com.norterix.tracmo.Station.views.PinView
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.data.IndoorChooseVO
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.data.UpdateExistingIndoor
import com.norterix.tracmo.ui.WaitingDialog
import io.paperdb.Paper
import java.io.File

class StationIndoorActivity : LocaleBaseActivity() {

    private val logTag = StationIndoorActivity::class.java.simpleName

    /**
     * The JSON extra is used only for its T4_ID; the full record comes from the saved list in
     * Paper. Either !! throws if that list is missing or holds no station with the same ID. The
     * first access is in bindStationHeader.
     */
    private val stationInfo: T4Info by lazy {
        val stationInfoString = intent.getStringExtra(StationKeys.t4Info)
        val stationInfo = Gson().fromJson(stationInfoString, T4Info::class.java)

        Paper.book().read<List<T4Info>>(StationKeys.savedT4)!!.firstOrNull {
            it.T4_ID == stationInfo.T4_ID
        }!!
    }

    /**
     * The first access, in loadIndoorMap during onCreate, is when the stored pick is consumed;
     * every later read returns this cached value, not storage.
     */
    private val indoorChooseResult: IndoorChooseVO? by lazy {
        // The pending pick is read and then deleted, so it applies to only one screen. onDestroy
        // writes it back when this screen is being recreated rather than finished.
        val result = Paper.book().read("IndoorChooseResult", null as IndoorChooseVO?)?.copy()
        Paper.book().delete("IndoorChooseResult")
        result
    }

    private val viewModel: StationIndoorViewModel by lazy {
        ViewModelProviders.of(this).get(StationIndoorViewModel::class.java)
    }

    // (-1000, -1000) means no pin has been placed
    var pinPoint: PointF? = PointF(-1000f, -1000f)


    private val progressDialog: WaitingDialog by lazy {
        WaitingDialog(this, R.style.ProgressDialogTheme, false)
    }

    /**
     * Anchored to the tvFake view, the hint stays up until it is tapped or hideTooltip closes it;
     * being lazy, it is built on the first show.
     */
    private val tooltip: ViewTooltip by lazy {
        ViewTooltip.on(findViewById<TextView>(ViewIds.tvFake)).apply {
            position(ViewTooltip.Position.BOTTOM)
            corner(0)
            distanceWithView(0)
            text(getString(R.string.indoor_pin_hint))
            clickToHide(true)
            autoHide(false, 0L)
            color(createPinPaint())
            animation(ViewTooltip.FadeTooltipAnimation(500L))
            onDisplay(ViewTooltip.ListenerDisplay { Log.d("ViewTooltip", "onDisplay") })
            onHide(ViewTooltip.ListenerHide { Log.d("ViewTooltip", "onHide") })
        }
    }

    private fun bindStationHeader() {
        Glide.with(this)
            .load(stationInfo.photo)
            .apply(RequestOptions.circleCropTransform())
            .apply(RequestOptions().placeholder(R.drawable.icon_station))
            .into(findViewById<ImageView>(ViewIds.ivStationPic))

        findViewById<TextView>(ViewIds.tvStationName).text = stationInfo.t4Name
    }

    private fun loadIndoorMap() {
        // A fresh pick takes priority. The let block ends with Log.i, whose Int result is never
        // null, so the stored-map branch after ?: runs only when there is no pick.
        indoorChooseResult?.let { pic ->
            Glide.with(this).asBitmap().apply {
                load(pic.picLoc)
                listener(object : RequestListener<Bitmap> {
                    // Returning false leaves failure handling to Glide, so a failed load shows no
                    // image, no pin and no hint.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                            indoorBitmap: Bitmap,
                            model: Any,
                            target: Target<Bitmap>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                    ): Boolean {
                        // The copy gives the view its own ARGB_8888 bitmap, separate from the one
                        // Glide delivered to the listener.
                        val localBitmap = indoorBitmap.copy(Bitmap.Config.ARGB_8888, false)

                        findViewById<PinView>(ViewIds.ivIndoorMap).apply {
                            setImage(ImageSource.bitmap(localBitmap))
                            // A newly picked picture never brings a stored pin, so the hint is
                            // always shown here.
                            showPinTooltip()
                        }
                        return false
                    }
                })
            }.into(ListenerOnlyTarget())

            Log.i(logTag, indoorChooseResult.toString())
        } ?: stationInfo.mapId?.let {
            // With no pick, a null or blank mapId means nothing is loaded and the map area stays
            // empty.
            if (it.isNotBlank()) {
                Glide.with(this).asBitmap().apply {
                    load(stationInfo.mapId)
                    listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                                indoorBitmap: Bitmap,
                                model: Any,
                                target: Target<Bitmap>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean {
                            val localBitmap = indoorBitmap.copy(Bitmap.Config.ARGB_8888, false)

                            findViewById<PinView>(ViewIds.ivIndoorMap).apply {
                                setImage(ImageSource.bitmap(localBitmap))

                                // -1000 on either axis is the no-pin marker that pinPoint also
                                // defaults to; for example, indoorX 120 with indoorY -1000 shows
                                // the hint and restores no pin.
                                if (stationInfo.indoorX == -1000 || stationInfo.indoorY == -1000) {
                                    showPinTooltip()
                                } else {
                                    // Restoring pinPoint means that pressing OK without tapping
                                    // resends the old position rather than the marker.
                                    pinPoint = PointF(stationInfo.indoorX.toFloat(), stationInfo.indoorY.toFloat())
                                    setPin(pinPoint!!)
                                    // The remove button is made visible only here, when a stored
                                    // pin is restored.
                                    this@StationIndoorActivity.findViewById<ImageView>(ViewIds.ivRemovePin).visibility = View.VISIBLE
                                }

                                Log.i(logTag, "Width: ${localBitmap.width}, Height: ${localBitmap.height}")
                            }
                            return false
                        }


                    })
                }.into(ListenerOnlyTarget())

            }
        }
    }

    private fun setupMapButtons() {
        findViewById<ImageView>(ViewIds.ivRemovePin).setOnClickListener {
            // Resetting to the marker means OK then sends -1000, -1000, which the loader later
            // reads as no pin.
            pinPoint = PointF(-1000f, -1000f)
            findViewById<PinView>(ViewIds.ivIndoorMap).clearPin()
        }

        findViewById<Button>(ViewIds.btnIndoorMapOK).setOnClickListener {

            // picType 1 uploads the local file at picLoc, picType 2 sends picLoc as is, and any
            // other case, including no pick, resends the station's mapId. Coordinates are
            // truncated by toInt, so a pin at 245.8 is sent as 245.
            when {
                indoorChooseResult?.picType == 1 -> {
                    showProgressDialog()
                    viewModel.uploadImage(
                        stationInfo.T4_ID,
                        File(indoorChooseResult!!.picLoc),
                        pinPoint!!.x.toInt(),
                        pinPoint!!.y.toInt(),
                        { result -> Log.i(logTag, result.toString()); exitIndoorMap() },
                        { error -> Log.e(logTag, error.toString()); exitIndoorMap() })
                }
                indoorChooseResult?.picType == 2 -> {
                    showProgressDialog()
                    viewModel.updateExisting(
                        UpdateExistingIndoor(
                            stationInfo.T4_ID,
                            indoorChooseResult!!.picLoc,
                            pinPoint!!.x.toInt(),
                            pinPoint!!.y.toInt()
                        ),
                        { result -> Log.i(logTag, result.toString()); exitIndoorMap() },
                        { error -> Log.e(logTag, error.toString()); exitIndoorMap() }
                    )
                }
                else -> {
                    showProgressDialog()
                    viewModel.updateExisting(
                            UpdateExistingIndoor(
                                    stationInfo.T4_ID,
                                    stationInfo.mapId,
                                    pinPoint!!.x.toInt(),
                                    pinPoint!!.y.toInt()
                            ),
                            { result -> Log.i(logTag, result.toString()); exitIndoorMap() },
                            { error -> Log.e(logTag, error.toString()); exitIndoorMap() }
                    )
                }
            }


        }
    }

    /**
     * Bounds are inclusive and use the image's source size: with sWidth 800, x = 800 passes but
     * 800.5 and any negative value fail.
     */
    private fun isPointInImage(pointF: PointF): Boolean {
        return findViewById<PinView>(ViewIds.ivIndoorMap).let {
            it.hasImage() && pointF.x >= 0 && pointF.x <= it.sWidth && pointF.y >= 0 && pointF.y <= it.sHeight
        }
    }

    private fun setupTouchGestures() {
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Using the confirmed single tap means the first tap of a double tap does not place a
            // pin.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val image = findViewById<PinView>(ViewIds.ivIndoorMap)
                if (image.hasImage()) {
                    // The view position is converted into the same source space that
                    // isPointInImage checks against sWidth and sHeight; the !! relies on an image
                    // being present.
                    val point = image.viewToSourceCoord(e.x, e.y)!!

                    if (isPointInImage(point)) {
                        // A tap outside the image leaves pinPoint and the hint unchanged.
                        pinPoint = point
                        image.setPin(point, false)
                        hideTooltip()
                    }
                }
                // The tap counts as handled even when the view has no image or the point falls
                // outside it.
                return true
            }
        })

        // Every touch is forwarded to the detector, and the detector's result becomes the
        // listener's result.
        findViewById<PinView>(ViewIds.ivIndoorMap).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }


    private fun createPinPaint(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This same paint supplies the hint tooltip's fill colour.
            color = Color.parseColor("#5671a9")
            style = Paint.Style.FILL
        }
    }


    private fun showPinTooltip() {
        tooltip.show()
    }

    private fun hideTooltip() {
        tooltip.close()
    }

    private fun showProgressDialog() {
        progressDialog.show()
    }


    private fun dismissProgressDialog() {
        progressDialog.dismiss()
    }

    /**
     * Every OK outcome ends here. The tooltip and dialog are closed before finish so that neither
     * stays on screen after the activity.
     */
    private fun exitIndoorMap() {
        hideTooltip()
        dismissProgressDialog()
        finish()
    }


    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.indoorToolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }
        findViewById<Toolbar>(ViewIds.indoorToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The layout must be set before any findViewById. bindStationHeader forces stationInfo first,
     * and loadIndoorMap then consumes the pending pick.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_indoor)

        setupToolbar()
        bindStationHeader()
        loadIndoorMap()
        setupTouchGestures()
        setupMapButtons()
    }

    override fun onDestroy() {
        // A station refresh is started on every destroy, including recreation.
        StationUtil.fetchStationMain(applicationContext)
        // During recreation, writing the pick back lets the new instance's lazy read find it
        // again; when the screen is finishing, the pick is dropped.
        if (!isFinishing) {
            indoorChooseResult?.let { Paper.book().write("IndoorChooseResult", it) }
        }
        // The map view's image is released before the activity finishes destruction.
        findViewById<PinView>(ViewIds.ivIndoorMap).recycle()
        super.onDestroy()
    }
}

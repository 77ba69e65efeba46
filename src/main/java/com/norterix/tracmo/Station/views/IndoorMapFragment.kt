/*
 * Shows the indoor floor map of one station, chosen by an index in the fragment's arguments, with
 * a pin at the station's indoor coordinates. onCreate gets the activity-scoped
 * StationDisplayViewModel, and onCreateView inflates the layout. onActivityCreated runs after that
 * view exists and starts loadIndoorMap. The load observes the view model's station list and
 * fetches the map image with Glide as a bitmap. It then either hands the image to the PinView or
 * shows a no-map message, dismissing the progress dialog once the image loads, fails, or no map id
 * exists.
 */
package com.norterix.tracmo.Station.views

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.viewModel.StationDisplayViewModel
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog

class IndoorMapFragment : Fragment() {
    private lateinit var viewModel : StationDisplayViewModel

    private val tag = MapFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display_indoor, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadIndoorMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares one instance with the other fragments of
        // the same activity that request it.
        viewModel =
            ViewModelProviders
                .of(activity ?: throw Exception("Invalid Activity"))
                .get(StationDisplayViewModel::class.java)
                ?: throw Exception("Invalid Activity")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadIndoorMap(){
        // Shown before observing, so the dialog covers the wait for the station list and for the
        // image download.
        val waiting = WaitingDialog(activity, R.style.ProgressDialogTheme, false)
        UiUtils.showProgress(waiting, activity)

        // Defaults to 0 when the argument is absent, and it must be below the size of the emitted
        // list or it[idx] throws.
        val idx = arguments!!.getInt(StationKeys.selectedT4, 0)
        // Tied to this fragment's view lifecycle; every new list emission runs the load again.
        viewModel.getAllT4Info().observe(viewLifecycleOwner, Observer {
            // An empty list is ignored, so nothing is drawn until a non-empty emission arrives.
            if(it.isNotEmpty()){
                val id = it[idx]
                // A null or blank map id skips Glide entirely and goes to the no-map branch below.
                if(!id.mapId.isNullOrBlank()){
                    // Loaded as a Bitmap rather than a Drawable because the PinView takes its
                    // image through ImageSource.bitmap.
                    val mapRequest = Glide.with(this).asBitmap().load(id.mapId)
                    mapRequest.listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            waiting.dismiss()
                            requireView().findViewById<TextView>(ViewIds.tvNoIndoorMap).apply {
                                text = getString(R.string.t4_no_indoor_map)
                            }
                            // Returning false lets Glide go on to notify the target as it normally
                            // would.
                            return false
                        }

                        override fun onResourceReady(
                            indoorBitmap: Bitmap,
                            model: Any,
                            target: Target<Bitmap>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            waiting.dismiss()
                            // The image is shown as an immutable ARGB_8888 copy, whatever format
                            // Glide decoded it into.
                            val map = indoorBitmap.copy(Bitmap.Config.ARGB_8888, false)

                            requireView().findViewById<PinView>(ViewIds.pvIndoorMap)
                                .apply {
                                    setImage(ImageSource.bitmap(map!!))
                                    // indoorX and indoorY are converted to floats and placed as
                                    // the pin point on the image.
                                    setPin(PointF(id.indoorX.toFloat(), id.indoorY.toFloat()))
                                }
                            return false
                        }

                    }).into(ListenerOnlyTarget())
                }
                else{
                    waiting.dismiss()
                    requireView().findViewById<TextView>(ViewIds.tvNoIndoorMap).apply {
                        text = getString(R.string.t4_no_indoor_map)
                    }
                }
            }
        })
    }
}

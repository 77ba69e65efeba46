/*
 * Hosts a child SupportMapFragment and, once the map is ready, styles it and focuses it on the
 * station chosen by the index in the arguments. The GoogleMap is stored in map for
 * MapFocusObserver to read. For that reason, observation of the activity-scoped station list
 * starts only inside onMapReady, after map is assigned.
 */
package com.norterix.tracmo.Station.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.viewModel.StationDisplayViewModel
import com.norterix.tracmo.ui.MapStyleHelper

class MapFragment : Fragment(), OnMapReadyCallback {
    private lateinit var viewModel : StationDisplayViewModel

    internal lateinit var map: GoogleMap

    private val tag = MapFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_display_map, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadMapFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProviders
                .of(activity ?: throw Exception("Invalid Activity"))
                .get(StationDisplayViewModel::class.java)
                ?: throw Exception("Invalid Activity")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The layout must contain a SupportMapFragment under t4MapFragment or the cast throws.
     * getMapAsync later calls onMapReady on this fragment.
     */
    private fun loadMapFragment(){
        (childFragmentManager.findFragmentById(R.id.t4MapFragment) as SupportMapFragment).getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // A null map returns early, leaving map unset and no observer registered.
        map = googleMap ?: return
        map.uiSettings.setMapToolbarEnabled(false)
        MapStyleHelper.applyStyle(map, context)

        val idx = arguments!!.getInt(StationKeys.selectedT4, 0)
        // Observed with the fragment itself as lifecycle owner, not its view's lifecycle.
        viewModel.getAllT4Info().observe(this, MapFocusObserver(idx, this))
    }
}

/*
 * Centres the hosting MapFragment's Google map at zoom 15 on the station at the chosen index in
 * each list emission and adds a gray marker at its GPS position. The fragment's map must already
 * be assigned when an emission arrives.
 */
package com.norterix.tracmo.Station.views

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norterix.tracmo.R
import com.norterix.tracmo.constant.MarkerIconFactory
import com.norterix.tracmo.data.T4Info

internal class MapFocusObserver(
    private val index: Int,
    private val fragment: MapFragment
) : Observer<List<T4Info>> {
    override fun onChanged(t4List: List<T4Info>) {
        if(t4List.isNotEmpty()){
            val t4 = t4List[index]
            val pos = LatLng(t4.gpsLat, t4.gpsLong)

            fragment.map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15f))
            val marker = MarkerOptions()
            marker.apply {
                position(pos)
                icon(MarkerIconFactory.createMarkerIcon(
                    ContextCompat.getColor(fragment.context!!, R.color.gray)
                ))
            }

            // Each non-empty emission adds one more marker.
            fragment.map.addMarker(marker)
        }
    }
}

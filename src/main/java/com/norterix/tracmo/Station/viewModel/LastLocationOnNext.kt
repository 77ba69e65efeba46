/*
 * Turns each received Location into a LatLng and publishes it through the view model's
 * locationLiveData.
 */
package com.norterix.tracmo.Station.viewModel

import android.location.Location
import com.google.android.gms.maps.model.LatLng

internal class LastLocationOnNext(private val model: StationDisplayViewModel) : (Location) -> Unit {
    override fun invoke(location: Location) {
        // Uses LiveData's setValue, which must run on the main thread.
        model.locationLiveData.value = LatLng(location.latitude, location.longitude)
    }
}

/*
 * Retrofit endpoint that posts a BindNewStation body as JSON to {site}/station/device. apiVersion
 * fills the site segment, and the caller supplies the whole Authorization header value.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.BindNewStation
import com.norterix.tracmo.data.ServerResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface BindStationService {
    @Headers("Content-Type: application/json")
    @POST("{site}/station/device")
    fun bindStationWithRx(@Header("Authorization") token: String, @Path("site") apiVersion : String, @Body stationMasked: BindNewStation): Observable<ServerResponse>
}

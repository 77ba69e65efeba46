/*
 * Retrofit endpoint posting a CheckBindStation body as JSON to {site}/station/device. This is the
 * same path BindStationService uses; only the body type differs, and apiVersion fills the site
 * segment.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.CheckBindStation
import com.norterix.tracmo.data.ServerResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface CheckBindService {

    @Headers("Content-Type: application/json")
    @POST("{site}/station/device")
    fun checkBindWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body checkBindStation: CheckBindStation): Observable<ServerResponse>
}

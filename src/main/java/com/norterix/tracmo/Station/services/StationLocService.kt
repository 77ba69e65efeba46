/*
 * Retrofit endpoint that sends a StationLoc body as JSON with PATCH to
 * {site}/station/device/config. It is one of four services sharing that path with different
 * bodies.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.StationLoc
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Path

interface StationLocService {
    @Headers("Content-Type: application/json")
    @PATCH("{site}/station/device/config")
    fun updateStationLocWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body stationLoc: StationLoc): Observable<ServerResponse>
}

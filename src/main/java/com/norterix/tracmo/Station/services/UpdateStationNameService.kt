/*
 * Retrofit PATCH of a T4Name JSON body to {site}/station/device/config. apiVersion fills the site
 * segment, and the caller passes the Authorization value whole.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.T4Name
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Path

interface UpdateStationNameService {
    @Headers("Content-Type: application/json")
    @PATCH("{site}/station/device/config")
    fun updateStationNameWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body t4Name: T4Name): Observable<ServerResponse>
}

/*
 * Retrofit DELETE of {site}/station/device carrying a T4Id JSON body. @HTTP with hasBody = true is
 * used because Retrofit's @DELETE does not allow a body.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.T4Id
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface StationUnassignService {
    @HTTP(method = "DELETE", path = "{site}/station/device", hasBody = true)
    @Headers("Content-Type: application/json")
    fun unAssignStationWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body t4_id: T4Id): Observable<ServerResponse>

}

/*
 * Retrofit endpoint that uploads a JPEG body to {site}/station/device/map/{T4_ID} and passes
 * indoor_x and indoor_y as query parameters. UploadMapService hits the same path with both values
 * fixed at -1000.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IndoorMapWithLocService {
        @Headers("Content-Type: image/jpeg")
        @POST("{site}/station/device/map/{T4_ID}")
        fun uploadMapAndLocWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Path("T4_ID") stationLoc: String, @Query("indoor_x") indoorX: Int, @Query("indoor_y") indoorY: Int, @Body file: RequestBody): Observable<ServerResponse>
}

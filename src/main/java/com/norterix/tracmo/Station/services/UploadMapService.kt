/*
 * Retrofit upload of a JPEG body to {site}/station/device/map/{T4_ID}. Unlike
 * IndoorMapWithLocService, indoor_x and indoor_y are fixed at -1000 inside the path string.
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

interface UploadMapService {
        @Headers("Content-Type: image/jpeg")
        @POST("{site}/station/device/map/{T4_ID}?indoor_x=-1000&indoor_y=-1000")
        fun uploadStationMapWithRx(@Header("Authorization") token: String, @Path("site") apiVersion : String, @Path("T4_ID") t4Id: String, @Body file: RequestBody): Observable<ServerResponse>

}

/*
 * Retrofit upload of a JPEG RequestBody to {site}/station/device/photo/{T4_ID}. The station id and
 * apiVersion fill the two path segments, and there are no query parameters.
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

interface UploadStationPhotoService {
    @Headers("Content-Type: image/jpeg")
    @POST("{site}/station/device/photo/{T4_ID}")
    fun uploadStationPhotoWithRx(@Header("Authorization") token: String, @Path("site") apiVersion : String, @Path("T4_ID") t4Id: String, @Body file: RequestBody): Observable<ServerResponse>
}

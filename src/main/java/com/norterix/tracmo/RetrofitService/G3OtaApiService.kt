/*
 * Declares a Retrofit POST that sends a G3OtaBody as JSON to the site's G3 OTA path and emits a
 * G3OtaResponse. Unlike the other services, this one takes a body that cannot be null.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.valueObjects.G3OtaBody
import com.norterix.tracmo.valueObjects.G3OtaResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface G3OtaApiService {
    @Headers("Content-Type: application/json")
    @POST("{site}/ota/g3")
    fun getG3OtaInfo(
        @Header("Authorization") authHeader:String,
        @Path("site") siteId: String,
        @Body g3OtaBody: G3OtaBody
        ): Observable<G3OtaResponse>
}

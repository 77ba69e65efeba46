/*
 * Declares a Retrofit POST that sends a G3 bind body as JSON to the site's device path, the same
 * path the PUT bind change uses. Unless the caller passes its own value, each call gets a new
 * random UUID in X-Request-ID.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.G3BindVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface CheckG3BindService {
    @Headers("Content-Type: application/json")
    @POST("{site}/device")
    fun checkG3BindWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: G3BindVO?,
        @Header("X-Request-ID")
        xRequestId:String = UUID.randomUUID().toString()
    ): Observable<ServerResponse>
}

/*
 * Declares a Retrofit PUT that sends a G3 bind body as JSON to the site's device path. Unless the
 * caller passes its own value, each call gets a freshly generated random UUID in the X-Request-ID
 * header.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.G3BindVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

interface ChangeG3BindService {
    @Headers("Content-Type: application/json")
    @PUT("{site}/device")
    fun changeG3ModeWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: G3BindVO?,
        @Header("X-Request-ID")
        xRequestId:String = UUID.randomUUID().toString()
    ): Observable<ServerResponse>
}

/*
 * Retrofit endpoint that POSTs an AddStpVO as JSON to {site}/user/application, sending the given
 * Authorization value and emitting the response as an Observable.
 */
package com.norterix.tracmo.util

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface AddStpService {

    @POST("{site}/user/application")
    @Headers(
        "Content-Type: application/json"
    )
    fun addStpWithRx(
        @Header("Authorization") accessToken: String,
        @Path("site") site: String,
        @Body addStpVO: AddStpVO
    ): Observable<Any>
}

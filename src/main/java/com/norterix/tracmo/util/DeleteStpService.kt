/*
 * Retrofit endpoint that sends a DELETE with a JSON DeleteStpVO body to {site}/user/application.
 */
package com.norterix.tracmo.util

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface DeleteStpService {

    @HTTP(method = "DELETE", path = "{site}/user/application", hasBody = true)
    @Headers(
        "Content-Type: application/json"
    )
    fun deleteStpWithRx(
        @Header("Authorization") accessToken: String,
        @Path("site") site: String,
        @Body deleteStpVO: DeleteStpVO
    ): Observable<Any>

}

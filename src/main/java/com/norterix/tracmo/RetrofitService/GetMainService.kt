/*
 * Declares the Retrofit GET for the site's main user data, sending the Authorization header and
 * emitting a GetMainResponse.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.valueObjects.GetMainResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface GetMainService {
    @GET("{site}/user/main")
    fun getMainWithRx(
        @Header("Authorization") authHeader:String,
        @Path("site") siteId:String
    ): Observable<GetMainResponse>

}

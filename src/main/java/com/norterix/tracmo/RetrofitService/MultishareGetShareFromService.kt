/*
 * Declares a Retrofit GET for the shares received by one G3 device, with the device id placed in
 * the URL path. Unless the caller passes its own values, each call sends a new random X-Request-ID
 * and the locale tag from AdvDataUtils.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.constant.AdvDataUtils
import com.norterix.tracmo.valueObjects.ShareResponseVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface MultishareGetShareFromService {
    @GET("{site}/device/multishare/getfrom/{g3_id}")
    @Headers("Content-Type: application/json")
    fun getShareFromWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Path("g3_id") g3Id: String,
        @Header("X-Request-ID") xRequestId:String = UUID.randomUUID().toString(),
        @Header("Accept-Language") langHeader:String = AdvDataUtils.getLocaleTag()
    ): Observable<ShareResponseVO>
}

/*
 * Declares a Retrofit GET for the shares a G3 device has given out, with the device id in the
 * path. It emits a ShareResponseMultiVO rather than the single-share response type, and it fills
 * in request-id and language headers by default.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.constant.AdvDataUtils
import com.norterix.tracmo.valueObjects.ShareResponseMultiVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface MultishareGetShareToService {
    @GET("{site}/device/multishare/getto/{g3_id}")
    @Headers("Content-Type: application/json")
    fun getShareToWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Path("g3_id") g3Id: String,
        @Header("X-Request-ID") xRequestId:String = UUID.randomUUID().toString(),
        @Header("Accept-Language") langHeader: String = AdvDataUtils.getLocaleTag()
    ): Observable<ShareResponseMultiVO>
}

/*
 * Declares a Retrofit PUT that accepts a multishare by sending a device-id body to the site's
 * multishare path. Unless the caller passes its own values, X-Request-ID gets a new random UUID
 * and Accept-Language gets the tag from AdvDataUtils.getLocaleTag(), both worked out at each call.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.constant.AdvDataUtils
import com.norterix.tracmo.valueObjects.DeviceIdVO
import com.norterix.tracmo.valueObjects.ShareResponseVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

interface MultishareAcceptSharingService {
    @Headers("Content-Type: application/json")
    @PUT("{site}/device/multishare")
    fun acceptSharingWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: DeviceIdVO?,
        @Header("X-Request-ID") xRequestId:String = UUID.randomUUID().toString(),
        @Header("Accept-Language") langHeader:String = AdvDataUtils.getLocaleTag()
    ): Observable<ShareResponseVO>
}

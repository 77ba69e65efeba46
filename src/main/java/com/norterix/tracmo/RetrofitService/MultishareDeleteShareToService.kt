/*
 * Declares a Retrofit DELETE that removes a share by sending a share-id body to the site's
 * multishare path. Unless the caller passes its own values, each call sends a new random
 * X-Request-ID and the locale tag from AdvDataUtils.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.constant.AdvDataUtils
import com.norterix.tracmo.valueObjects.ShareIdVO
import com.norterix.tracmo.valueObjects.ShareResponseVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface MultishareDeleteShareToService {
    /**
     * The generic HTTP annotation with hasBody set is needed because Retrofit's plain DELETE
     * annotation allows no request body.
     */
    @HTTP(method = "DELETE", path = "{site}/device/multishare" ,hasBody = true)
    @Headers("Content-Type: application/json")
    fun deleteShareWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: ShareIdVO?,
        @Header("X-Request-ID") xRequestId:String = UUID.randomUUID().toString(),
        @Header("Accept-Language") langHeader:String = AdvDataUtils.getLocaleTag()
    ): Observable<ShareResponseVO>
}

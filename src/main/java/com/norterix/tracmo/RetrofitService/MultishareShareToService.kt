/*
 * Declares a Retrofit POST that creates a share by sending a G3ShareToVO to the site's multishare
 * path. That path also takes PUT to accept a share and DELETE to remove one. Each call sends a new
 * random X-Request-ID and the locale tag by default.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.constant.AdvDataUtils
import com.norterix.tracmo.valueObjects.G3ShareToVO
import com.norterix.tracmo.valueObjects.ShareResponseVO

import io.reactivex.Observable

import java.util.UUID

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface MultishareShareToService {
    @Headers("Content-Type: application/json")
    @POST("{site}/device/multishare")
    fun shareToWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: G3ShareToVO?,
        @Header("X-Request-ID") xRequestId:String = UUID.randomUUID().toString(),
        @Header("Accept-Language") langHeader:String = AdvDataUtils.getLocaleTag()
    ): Observable<ShareResponseVO>
}

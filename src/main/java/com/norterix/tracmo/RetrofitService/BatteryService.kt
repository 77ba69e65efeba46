/*
 * Declares a Retrofit POST that sends device battery data as JSON to the site's battery path. It
 * carries the caller's Authorization header and emits the server response as an Observable.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.DeviceBatteryVO

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface BatteryService {
    @Headers("Content-Type: application/json")
    @POST("{site}/device/battery")
    fun updateBatteryWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: DeviceBatteryVO?
    ): Observable<ServerResponse>
}

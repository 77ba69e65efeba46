/*
 * Declares a Retrofit POST that sends an M1ControlMessage as JSON to the site's station
 * remote-command path. It carries the caller's Authorization header and emits the server response
 * as an Observable.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.M1ControlMessage

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface CtrlMsgService {
    @Headers("Content-Type: application/json")
    @POST("{site}/station/device/remotecmd")
    fun sendControlMessageWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: M1ControlMessage?
    ): Observable<ServerResponse>
}

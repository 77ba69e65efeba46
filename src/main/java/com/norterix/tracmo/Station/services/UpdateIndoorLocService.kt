/*
 * Retrofit PATCH of a T4IndoorLoc JSON body to {site}/station/device/config. The request differs
 * from the other config updates on this path only in its body.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.T4IndoorLoc
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Path

interface UpdateIndoorLocService {
        @Headers("Content-Type: application/json")
        @PATCH("{site}/station/device/config")
        fun updateIndoorLocWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body t4IndoorLoc: T4IndoorLoc): Observable<ServerResponse>
}

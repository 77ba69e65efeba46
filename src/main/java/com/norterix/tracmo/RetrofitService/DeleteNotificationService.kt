/*
 * Declares two Retrofit DELETE calls on the same site notifications path, each with a JSON body
 * and the caller's Authorization header. The server tells them apart only by body shape: one
 * carries a DeleteNotificationVO and the other a DeleteAllNotificationVO.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.DeleteAllNotificationVO
import com.norterix.tracmo.valueObjects.DeleteNotificationVO

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface DeleteNotificationService {

    /**
     * Retrofit's plain DELETE annotation cannot carry a body, so the generic HTTP annotation with
     * hasBody set is needed to send the JSON.
     */
    @HTTP(method = "DELETE", path = "{site}/user/notifications", hasBody=true)
    @Headers("Content-Type: application/json")
    fun deleteNotificationWithRx(@Header("Authorization") authorization: String,
        @Path("site") siteId: String,
        @Body item: DeleteNotificationVO?
    ): Observable<ServerResponse>

    @HTTP(method = "DELETE", path = "{site}/user/notifications", hasBody=true)
    @Headers("Content-Type: application/json")
    fun deleteAllNotificationWithRx(@Header("Authorization") authorization: String,
                          @Path("site") siteId: String,
                          @Body item: DeleteAllNotificationVO?
    ): Observable<ServerResponse>

}

/*
 * Retrofit interface for a JSON POST to "{site}/device/adv", sending a SyncConfig body with an
 * Authorization header and returning the ServerResponse as an RxJava Observable.
 */
package com.norterix.tracmo.constant

import com.norterix.tracmo.data.ServerResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface UpdateAdvConfigService {
    @Headers("Content-Type: application/json")
    @POST("{site}/device/adv")
    fun updateAdvConfigWithRx(
        @Header("Authorization") authorization: String,
        @Path("site") site: String,
        @Body syncConfig: SyncConfig
    ): io.reactivex.Observable<ServerResponse>
}

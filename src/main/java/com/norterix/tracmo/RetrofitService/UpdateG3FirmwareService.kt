/*
 * Declares a Retrofit PUT that sends a firmware-update body as JSON for one G3 device, with the
 * device id in the path. It carries the Authorization header and emits an UpdateG3FwResponse.
 */
package com.norterix.tracmo.RetrofitService

import com.norterix.tracmo.valueObjects.G3FwUpdateVO
import com.norterix.tracmo.valueObjects.UpdateG3FwResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

interface UpdateG3FirmwareService {
    @Headers("Content-Type: application/json")
    @PUT("{site}/device/firmware/{g3_device_id}")
    fun updateG3FwVersionWithRx(
        @Header("Authorization") authHeader: String,
        @Path("site") siteId: String,
        @Path("g3_device_id") g3DID: String,
        @Body item: G3FwUpdateVO?
    ): Observable<UpdateG3FwResponse>
}

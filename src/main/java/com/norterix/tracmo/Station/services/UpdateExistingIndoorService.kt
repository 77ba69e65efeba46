/*
 * Retrofit endpoint sending an UpdateExistingIndoor body as JSON with PATCH to
 * {site}/station/device/config. StationLocService, UpdateIndoorLocService and
 * UpdateStationNameService use the same path.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.UpdateExistingIndoor
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Path

interface UpdateExistingIndoorService {
        @Headers("Content-Type: application/json")
        @PATCH("{site}/station/device/config")
        fun updateExistingIndoorWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String, @Body identifier: UpdateExistingIndoor): Observable<ServerResponse>
}

/*
 * Retrofit GET of {site}/station/main that returns a StationMainResponse;
 * StationUtil.fetchStationMain calls it with a "Bearer " token.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.data.StationMainResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface StationMainService {
    @GET("{site}/station/main")
    fun getStationMainWithRx(@Header("Authorization") token: String, @Path("site") apiVersion: String): Observable<StationMainResponse>
}

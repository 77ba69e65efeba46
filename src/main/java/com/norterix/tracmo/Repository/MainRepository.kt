/*
 * Builds a bearer Authorization value from the access token saved in shared preferences, then
 * sends the main-data GET through the shared Retrofit client. The call runs on the IO scheduler
 * and its result is delivered on the Android main thread.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log

import com.norterix.tracmo.RetrofitService.GetMainService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.valueObjects.GetMainResponse

import io.reactivex.Observable

class MainRepository(ctx:Context) {

    /**
     * Read once at construction, so a token saved later is not seen by this instance.
     */
    private val authHeader = "Bearer " + ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString(
        "access_token", "")
    private val siteId = ApiConstants.apiVersion

    private val logTag = MainRepository::class.java.simpleName

    fun fetchMain(): Observable<GetMainResponse>{

        Log.i(logTag, "auth: Bearer <redacted>")

        return RetrofitClient.retrofit.create(GetMainService::class.java)
            .getMainWithRx(authHeader, siteId).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
            )

    }

}

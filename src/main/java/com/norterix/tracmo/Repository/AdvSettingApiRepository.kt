/*
 * Sends an advanced-configuration sync to the server. Each handleUpdateAdvSetting call builds a
 * Retrofit service, subscribes on the I/O scheduler and only logs the result or the error. The
 * auth header and API version are read once, lazily, and reused by later calls.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.constant.SyncConfig
import com.norterix.tracmo.constant.UpdateAdvConfigService
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AdvSettingApiRepository (private val context: Context){
    val TAG by lazy { AdvSettingApiRepository::class.java.simpleName }
    /**
     * Built on first use and then cached, so a token stored after that first call is not seen by
     * later requests.
     */
    private val authHeader: String by lazy {
        val sharedPreferences = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
        "Bearer ${sharedPreferences.getString("access_token", "")}"
    }
    private val site: String by lazy {
        ApiConstants.apiVersion
    }

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    fun handleUpdateAdvSetting(syncConfig:SyncConfig) {
        Log.i("AdvSetting", "Inside handleUpdateAdvSetting")
        // take(1) completes after the first emission, so at most one response is logged per call.
        compositeDisposable.add(RetrofitClient.retrofit
                .create(UpdateAdvConfigService::class.java).updateAdvConfigWithRx(authHeader, site, syncConfig).take(1).subscribeOn(Schedulers.io()).subscribeBy(
                        onError = { error -> Log.e("AdvSetting", "handleUpdateAdvSetting: $error")},
                        onNext = { data -> Log.i("AdvSetting", "handleUpdateAdvSetting: $data") }
                ))
    }

}

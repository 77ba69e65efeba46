/*
 * Uploads a device battery report. uploadBatteryInfo reads the bearer token from shared
 * preferences on every call, logs the report as JSON, then posts it on the I/O scheduler. The
 * result is delivered on the Android main thread to two stateless consumers that only log the
 * server response or the error. Each subscription is collected in a single composite disposable
 * per repository instance.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.norterix.tracmo.RetrofitService.BatteryService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.DeviceBatteryVO
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BatteryApiRepository(private val context: Context) {

    /**
     * Singleton consumer with no state, so one instance serves every upload.
     */
    private object LogResponseConsumer: Consumer<ServerResponse> {
        override fun accept(response: ServerResponse) {
            Log.i(BatteryApiRepository::class.java.simpleName, response.toString())
        }
    }

    private object LogErrorConsumer: Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Log.e(BatteryApiRepository::class.java.simpleName, error.toString())
        }
    }

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    fun uploadBatteryInfo(deviceBatteryInfo: DeviceBatteryVO) {
        val batteryService = RetrofitClient.retrofit.create(BatteryService::class.java)
        val authHeader: String
        val sharedPreferences = context.getSharedPreferences("TCLOUD_SP",  Context.MODE_PRIVATE)
        // Unlike AdvSettingApiRepository, the token is re-read on each call, so a refreshed token
        // takes effect at once.
        authHeader = "Bearer ${sharedPreferences.getString("access_token", "")}"
        val site = ApiConstants.apiVersion

        Log.i(BatteryApiRepository::class.java.simpleName, Gson().toJson(deviceBatteryInfo))

        val createBatteryObservable = batteryService.updateBatteryWithRx(authHeader, site, deviceBatteryInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LogResponseConsumer, LogErrorConsumer)
        compositeDisposable.add(createBatteryObservable)
    }

    companion object
}

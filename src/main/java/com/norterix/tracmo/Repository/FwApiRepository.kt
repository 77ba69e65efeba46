/*
 * Fetches G3 over-the-air firmware info and publishes the outcome as events instead of returning
 * it. fetchG3OtaInfo builds the bearer header from shared preferences and calls the service on the
 * I/O scheduler. It then pushes either a ResponseInfoEvent or a ResponseErrorEvent into
 * otaInfoSubject.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import com.norterix.tracmo.RetrofitService.G3OtaApiService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.events.ResponseEvent
import com.norterix.tracmo.valueObjects.G3OtaBody
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class FwApiRepository(private val context: Context) {
    companion object {
        private val tag = FwApiRepository::class.java.simpleName
    }

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * PublishSubject keeps no history: observers must subscribe before fetchG3OtaInfo is called or
     * they miss the event, and neither branch completes the subject.
     */
    val otaInfoSubject: PublishSubject<ResponseEvent> by lazy {
        PublishSubject.create<ResponseEvent>()
    }

    fun fetchG3OtaInfo(g3OtaBody: G3OtaBody) {
        val fetchG3OtaInfoService = RetrofitClient.retrofit.create(G3OtaApiService::class.java)
        val sharedPreferences = context.getSharedPreferences("TCLOUD_SP",  Context.MODE_PRIVATE)
        val authHeader = "Bearer ${sharedPreferences.getString("access_token", "")}"
        val apiLevel =  ApiConstants.apiVersion
        // There is no observeOn, so events reach subscribers on an I/O thread.
        val fetchG3OtaInfoObservable = fetchG3OtaInfoService.getG3OtaInfo(authHeader, apiLevel, g3OtaBody)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {deviceRegInfoList -> otaInfoSubject.onNext(ResponseEvent.ResponseInfoEvent(deviceRegInfoList)) },
                        { error -> otaInfoSubject.onNext(ResponseEvent.ResponseErrorEvent(error))}
                )
        compositeDisposable.add(fetchG3OtaInfoObservable)
    }

}

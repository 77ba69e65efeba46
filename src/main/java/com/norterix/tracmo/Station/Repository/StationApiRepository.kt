/*
 * Calls the station REST endpoints through Retrofit services with RxJava and reports results
 * through broadcasts, the shared subject and analytics events. Each call reads a bearer token from
 * the TCLOUD_SP preferences, runs on the IO scheduler and delivers on the main thread. getT4Info
 * hands its Single to the caller. The check, bind and location calls subscribe internally and keep
 * their subscriptions in one CompositeDisposable. Station main info is cached as a JSON string by
 * saveStationMainInfo and later grouped by map id in getExistingIndoorMaps.
 */
package com.norterix.tracmo.Station.Repository

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.Station.constants.StationKeys.allT4Info
import com.norterix.tracmo.Station.constants.StationKeys.broadcastBindStationOk
import com.norterix.tracmo.Station.constants.StationKeys.broadcastCheckBindResult
import com.norterix.tracmo.Station.constants.StationKeys.broadcastUpdateLocOk
import com.norterix.tracmo.Station.constants.StationKeys.checkBindResult
import com.norterix.tracmo.Station.constants.StationKeys.savedT4
import com.norterix.tracmo.Station.constants.StationKeys.stationMainInfo
import com.norterix.tracmo.Station.services.BindStationService
import com.norterix.tracmo.Station.services.CheckBindService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.StationLocService
import com.norterix.tracmo.Station.services.StationMainService
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.constant.ApiConstants.apiVersion
import com.norterix.tracmo.data.BindNewStation
import com.norterix.tracmo.data.CheckBindStation
import com.norterix.tracmo.data.ExistingIndoorMap
import com.norterix.tracmo.data.ServerState
import com.norterix.tracmo.data.StationLoc
import com.norterix.tracmo.data.StationMainResponse
import com.norterix.tracmo.data.T4Info
import io.paperdb.Paper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Description: This Class is use to fetch Station related data through network from API
 * and cache data in SharedPreferences
 */
class StationApiRepository(private val context: Context) {
    companion object {
        /**
         * Shared by every instance and fed only by rejected bind checks. Being a PublishSubject,
         * it reaches only observers that subscribed before the emission.
         */
        val subject: Subject<ServerState> = PublishSubject.create()
    }

    private val tag = StationApiRepository::class.java.simpleName

    /**
     * Collects the subscriptions started by the check, bind and location calls.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Names come from the count of T4 entries saved in Paper, which defaults to an empty list.
     * None gives "Station" and two give "Station2", so the second station is named "Station1".
     */
    private fun nextStationName(): String {
        val t4List = Paper.book().read(savedT4, ArrayList<T4Info>())!!
        return if (t4List.size == 0) "Station" else "Station${t4List.size}"
    }

    /**
     * Each call builds a fresh service proxy from the shared Retrofit instance.
     */
    private fun bindStationService() = RetrofitClient.retrofit.create(BindStationService::class.java)
    private fun checkBindService() = RetrofitClient.retrofit.create(CheckBindService::class.java)
    private fun stationLocService() = RetrofitClient.retrofit.create(StationLocService::class.java)
    private fun stationMainService() = RetrofitClient.retrofit.create(StationMainService::class.java)


     /**
      * Parses the JSON cached by saveStationMainInfo. A missing or empty value makes Gson return
      * null, which falls back to an empty list.
      */
     fun getExistingIndoorMaps(): MutableList<ExistingIndoorMap>? {
        val shred = context.getSharedPreferences(allT4Info, MODE_PRIVATE)
        val listType = object : TypeToken<List<T4Info>>() {}.type
        val data = Gson().fromJson<List<T4Info>>(
            shred.getString(stationMainInfo, ""), listType
        ) ?: emptyList()
        Log.i(tag, data.toString())

         // Drops duplicate map ids but keeps first-seen order. Null or blank ids are skipped, so
         // stations without a map join no group.
         val idSet = LinkedHashSet<String>()
         for (i in data) {
             if (!i.mapId.isNullOrBlank()) {
                 idSet.add(i.mapId)
             }
         }

         val list = ArrayList<ExistingIndoorMap>()
         // Scans all entries once per id. For example, (A,m1), (B,m2), (C,m1) give m1 with [A, C]
         // and then m2 with [B].
         for (mapId in idSet) {
             val t4List = ArrayList<String>()
             for (i in data) {
                 if (mapId == i.mapId) {
                     t4List.add(i.t4Name)
                 }
             }
             val item = ExistingIndoorMap(mapId, t4List)
             list.add(item)
         }

        return list
    }


    /**
     * Emits the first response, or an error if the stream ends empty. Nothing is sent until the
     * caller subscribes.
     */
    fun getT4Info(): Single<StationMainResponse> {
        Log.i(tag, "Repository: getT4Info is triggered")
        val pref = context.getSharedPreferences("TCLOUD_SP", AppCompatActivity.MODE_PRIVATE)
        return stationMainService().getStationMainWithRx(
            "Bearer ${pref.getString("access_token", "")}",
            apiVersion
        ).firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun saveStationMainInfo(msg: String) {
        val shred = context.getSharedPreferences(allT4Info, MODE_PRIVATE)
        // commit = true writes synchronously, so the value is stored before the method returns.
        shred?.edit(commit = true) {
            putString(stationMainInfo, msg)
        }
    }

    /**
     * Only a positive result is broadcast. A negative one logs an analytics event with its code
     * and pushes the whole response to subject. Network errors are only logged.
     */
    fun checkIfAbleBindStation(macAdd: String) {
        val pref = context.getSharedPreferences("TCLOUD_SP", AppCompatActivity.MODE_PRIVATE)
        val disposable = checkBindService().checkBindWithRx(
            "Bearer ${pref.getString("access_token", "")}",
            apiVersion, CheckBindStation(macAdd)
        ).singleOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "Check Bind New Station Fail")
                },
                onSuccess =
                {
                    Log.i(tag, "Able To Bind Response: $it")
                    if (it.result) {
                        val intent = Intent(broadcastCheckBindResult)
                        intent.putExtra(checkBindResult, it.result)
                        // Limits delivery of this broadcast to receivers in this app's own
                        // package.
                        intent.setPackage(context.packageName)
                        context.sendBroadcast(intent)
                    }
                    else {
                        val bundle = Bundle()
                        val er = it.code.toString()
                        bundle.putString("error_code", er )
                        TracMoApp.analytics.logEvent("t4_bind_check_failed",bundle)
                        subject.onNext(ServerState.ResponseState(it))
                    }
                })
        compositeDisposable.add(disposable)
    }


    /**
     * Latitude and longitude are sent as strings, with a name from nextStationName. Only a
     * response code of 200 triggers the success broadcast; other codes and errors are only logged.
     */
    fun startBindNewStation(macAdd: String, myLoc: LatLng, myAddress: String) {
        val pref = context.getSharedPreferences("TCLOUD_SP", AppCompatActivity.MODE_PRIVATE)
        val body = BindNewStation(
            macAdd, myLoc.latitude.toString(), myLoc.longitude.toString(),
            nextStationName(), myAddress
        )
        Log.i(tag, body.toString())
        val disposable = bindStationService().bindStationWithRx(
            "Bearer ${pref.getString("access_token", "")}",
            apiVersion,
            body
        ).singleOrError().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, it.toString())
                },
                onSuccess =
                {
                    Log.i(tag, it.toString())
                    if (it.code == 200) {
                        Log.i(tag, "Bind New Station Successfully")
                        val intent = Intent(broadcastBindStationOk)
                        context.sendBroadcast(intent)
                    } else {
                        Log.e(tag, "Bind New Station Fail")
                    }
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Sends the updated station location. A response code of 200 broadcasts broadcastUpdateLocOk;
     * anything else, including errors, is only logged.
     */
    fun startUpdateLocAPI(stationLoc: StationLoc) {
        val pref = context.getSharedPreferences("TCLOUD_SP", AppCompatActivity.MODE_PRIVATE)
        val disposable = stationLocService().updateStationLocWithRx(
            "Bearer ${pref.getString("access_token", "")}", apiVersion, stationLoc
        ).singleOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, it.toString())
                },
                onSuccess =
                {
                    Log.i(tag, it.toString())

                    if (it.code == 200) {
                        Log.i(tag, "Update Station Location Successfully")
                        val intent = Intent(broadcastUpdateLocOk)
                        context.sendBroadcast(intent)

                    } else {
                        Log.e(tag, "Update Station Location Fail")
                    }
                }
            )

        compositeDisposable.add(disposable)

    }



}

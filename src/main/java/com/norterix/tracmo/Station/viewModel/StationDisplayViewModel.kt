/*
 * Loads station (T4) info and the main device list together, publishes the T4 list through
 * LiveData, stores it, and groups recent last-location reports under the T4 station that sent
 * them. renewData zips one response from each repository and hands the pair to handleMainResponse.
 * Errors, and responses whose result flag is false, are pushed to exceptionSubject. t4g3Mapping is
 * rebuilt on every successful response. Subscriptions are held in compositeDisposable and cleared
 * in onCleared.
 */
package com.norterix.tracmo.Station.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.patloew.rxlocation.RxLocation
import com.norterix.tracmo.Repository.MainRepository
import com.norterix.tracmo.Station.Repository.StationApiRepository
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.data.StationMainResponse
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.event.IndexModel
import com.norterix.tracmo.valueObjects.GetMainResponse
import com.norterix.tracmo.valueObjects.MainInfo
import de.greenrobot.event.EventBus
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class StationDisplayViewModel(app: Application) : AndroidViewModel(app) {

    private val tag = StationDisplayViewModel::class.java.simpleName
    private val appName = "tracmo"
    private val deviceModel = "M1"
    /**
     * Window for a report to count as recent: 930000 ms is 15.5 minutes before the current time.
     */
    private val millisBetweenDebounces = 930000L

    private val repository = MainRepository(app)
    private val stationApiRepository = StationApiRepository(app)
    val compositeDisposable by lazy { CompositeDisposable() }
    val exceptionSubject: PublishSubject<Throwable> by lazy { PublishSubject.create<Throwable>() }
    /**
     * Assigned only in handleMainResponse when both responses succeed, so reading it earlier
     * throws.
     */
    private lateinit var allG3Info: List<MainInfo>
    private val allT4Info = MutableLiveData<List<T4Info>>()
    /**
     * Maps each T4_ID from the latest response to the recent MainInfo reports that station sent.
     */
    val t4g3Mapping: MutableMap<String, MutableList<MainInfo>> by lazy { HashMap<String, MutableList<MainInfo>>() }

    fun getAllT4Info(): LiveData<List<T4Info>> {
        return allT4Info
    }

    fun renewData() {
        // zip waits for one item from each source before calling the BiFunction, and take(1) ends
        // the stream after the first combined result.
        compositeDisposable.add(Observable.zip(stationApiRepository.getT4Info().toObservable(),
                repository.fetchMain(),
                BiFunction<StationMainResponse, GetMainResponse, Unit> { t, u -> run {
                    handleMainResponse(t,u)
                } })
                .take(1L)
                .subscribeOn(Schedulers.computation())
                .subscribeBy(onError = {
                    Log.i(tag, it.toString())
                    exceptionSubject.onNext(it)
                }))
    }


    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription added by renewData, including one still waiting for a
        // response.
        compositeDisposable.clear()
    }

    private fun handleMainResponse(t: StationMainResponse, u: GetMainResponse) {
        Log.i(tag, t.toString())
        Log.i(tag, u.toString())
        if (t.result && u.result) {
            allG3Info = u.main
            val t4InfoList = t.T4List
            // A null or empty list becomes an empty list and posts a count of 0, so the observers
            // always get a non-null value.
            if (t4InfoList.isNullOrEmpty()) {
                allT4Info.value = ArrayList<T4Info>()
                EventBus.getDefault().post(IndexModel(0))
            } else {
                allT4Info.value = t4InfoList
                EventBus.getDefault().post(IndexModel(t4InfoList.size))
            }
            // orEmpty stores a null list as an empty one.
            saveT4Info(t.T4List.orEmpty())
            // Cleared first, so stations missing from this response drop out of the map.
            t4g3Mapping.clear()
            // Every station gets an empty list, so stations without recent reports still appear as
            // keys.
            allT4Info.value!!.forEach { it ->  t4g3Mapping[it.T4_ID] = mutableListOf<MainInfo>() }
            var lastLocations: MutableList<MainInfo> = mutableListOf<MainInfo>()
            // Keeps entries whose appName equals either the appName or the deviceModel string and
            // that carry a lastLocationInfo.
            allG3Info.forEach { i -> if ((i.appName == appName || i.appName == deviceModel) && i.lastLocationInfo != null) lastLocations.add(i) }
            lastLocations.forEach { i -> run {
                val locInfo = i.lastLocationInfo
                // Example: if now is 1,000,000,000 ms, the cutoff is 999,070,000, so a scan at
                // 999,100,000 with reason code 403 from sender "T4-…" is kept.
                if (locInfo.senderDeviceId.startsWith("T4-") && locInfo.scanedAt > (System.currentTimeMillis() - millisBetweenDebounces) && arrayOf(402, 403, 405, 406, 410).contains(locInfo.reasonCode) ) {
                    // The safe call drops reports from senders that are not keys of the map.
                    t4g3Mapping[locInfo.senderDeviceId]?.add(i)
                }
            } }

            for ((k,v) in t4g3Mapping) Log.i(tag, "key: $k, size: ${v.size}")
        } else exceptionSubject.onNext(java.lang.Exception("ResponseResultException"))
    }

    private fun saveT4Info(t4InfoList: List<T4Info>) {
        // Persists the list with Paper under StationKeys.savedT4, then reads it back only to log
        // it.
        Paper.book().write(StationKeys.savedT4, t4InfoList)
        Log.i(tag, "Saved T4: ${Paper.book().read<List<T4Info>>(StationKeys.savedT4)}")

        val json = Gson().toJson(t4InfoList)
        // Also hands the list as JSON to the repository.
        stationApiRepository.saveStationMainInfo(json)
    }

    private val locationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        interval = 1000 // milliseconds
    }

    private val locationProvider = RxLocation(app)

    /**
     * Written by LastLocationOnNext.
     */
    val locationLiveData = MutableLiveData<LatLng>()

}

/*
 * Uploads indoor map images and updates existing indoor map records through Retrofit services with
 * RxJava. Each call passes its result or error to callbacks supplied by the caller. Both requests
 * read the bearer token from TCLOUD_SP at call time, run on the IO scheduler and invoke the
 * callbacks on the main thread. Their subscriptions share one CompositeDisposable, and clear
 * disposes whatever is still pending, so those callbacks no longer fire.
 */
package com.norterix.tracmo.Station.Repository

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.norterix.tracmo.Station.services.IndoorMapWithLocService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.UpdateExistingIndoorService
import com.norterix.tracmo.constant.ApiConstants.apiVersion
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.data.UpdateExistingIndoor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

class StationIndoorApiRepository(private val context: Context) {

    private val compositeDisposable by lazy { CompositeDisposable() }


    /**
     * Sends the image as a multipart body together with its x and y scale for the given T4 id.
     * OkHttp reads the file only when the request is written, so the file must still exist at that
     * point.
     */
    fun uploadMap(
        t4Id: String, f: File,
        xScale: Int, yScale: Int,
        responseFn: (ServerResponse) -> Unit,
        errorFn: (Throwable) -> Unit
    ) {
        val disposable =
            RetrofitClient.retrofit.create(IndoorMapWithLocService::class.java).uploadMapAndLocWithRx(
                "Bearer ${
                    context.getSharedPreferences(
                        "TCLOUD_SP",
                        AppCompatActivity.MODE_PRIVATE
                    ).getString(
                        "access_token",
                        ""
                    )
                }", apiVersion,
                t4Id, xScale, yScale, f.asRequestBody("multipart/form-data".toMediaType())
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { responseFn(it) },
                    { errorFn(it) }
                )

        compositeDisposable.add(disposable)
    }


    /**
     * Posts the edited indoor map record as the request body. The reply goes to responseFn, and
     * failures go to errorFn.
     */
    fun updateIndoor(
        updateExistingIndoor: UpdateExistingIndoor,
        responseFn: (ServerResponse) -> Unit,
        errorFn: (Throwable) -> Unit
    ) {
        val disposable = RetrofitClient.retrofit.create(UpdateExistingIndoorService::class.java)
            .updateExistingIndoorWithRx(
                "Bearer ${
                    context.getSharedPreferences(
                        "TCLOUD_SP",
                        AppCompatActivity.MODE_PRIVATE
                    ).getString("access_token", "")
                }", apiVersion,
                updateExistingIndoor
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    responseFn(it)
                },
                { errorFn(it) }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Disposes current subscriptions but keeps the container usable, so later uploads or updates
     * are still tracked.
     */
    fun clear(){
        compositeDisposable.clear()
    }
}

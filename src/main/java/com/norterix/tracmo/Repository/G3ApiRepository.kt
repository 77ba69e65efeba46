/*
 * Sends G3 bind requests to the server through Retrofit, with a bearer token read from the
 * "TCLOUD_SP" preferences and the API version constant. The two public methods differ only in the
 * service interface they call. Each runs the request on the io scheduler, handles the first
 * response on the main thread, and chooses the broadcast action from whether bindInfo.bindCheck is
 * set. Both add their subscriptions to one shared CompositeDisposable.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.norterix.tracmo.RetrofitService.ChangeG3BindService
import com.norterix.tracmo.RetrofitService.CheckG3BindService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.valueObjects.G3BindVO
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * Results reach callers only as broadcasts carrying the response as JSON; a failed request comes
 * as a response with result false and the error in info.
 */
class G3ApiRepository(val ctx: Context) {
    private val tag = G3ApiRepository::class.java.simpleName

    /**
     * Holds the subscriptions started by both request methods of this instance.
     */
    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Goes through ChangeG3BindService.changeG3ModeWithRx. The token is read from preferences on
     * every call, so a refreshed token is picked up right away.
     */
    fun sendChangeModeInfo(bindInfo: G3BindVO) {
        val checkG3BindDisposable = RetrofitClient.retrofit
                .create(ChangeG3BindService::class.java)
                .changeG3ModeWithRx("Bearer " + ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", ""),
                        ApiConstants.apiVersion, bindInfo)
                // A failed request is broadcast as a refusal carrying the error, so receivers don't wait.
                .onErrorReturn { ServerResponse(info = it.toString()) }
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                onError = { Log.e(tag, it.toString()) },
                onNext = {
                    Log.i(tag, "g3BindingAPI Response: $it")
                    // A set bindCheck marks a binding check rather than a binding request
                    if (bindInfo.bindCheck != null) {
                        // Gson turns the whole response into a JSON string extra, and setPackage
                        // limits delivery to receivers inside this app.
                        val loginIntent = Intent("BroadcastCheckBindG3Result")
                        loginIntent.putExtra("CheckBindG3Result", Gson().toJson(it))
                        loginIntent.setPackage(ctx.packageName)
                        ctx.sendBroadcast(loginIntent)
                    } else {
                        // Without bindCheck the result is published under the binding action and
                        // extra key instead.
                        val loginIntent = Intent("BroadcastBindingG3Result")
                        loginIntent.putExtra("BindingG3Result", Gson().toJson(it))
                        loginIntent.setPackage(ctx.packageName)
                        ctx.sendBroadcast(loginIntent)
                    }
                }
        )
        // The handling does not depend on this disposable, which only allows the request to be
        // cancelled.
        compositeDisposable.add(checkG3BindDisposable)
    }

    /**
     * Follows the same chain as sendChangeModeInfo but calls CheckG3BindService.checkG3BindWithRx.
     * Its broadcast action is still chosen by bindCheck rather than by which method was called.
     * Because onErrorReturn converts request failures into a response and take(1) keeps only the
     * first one, the onError handler sees only errors raised after that point, such as an
     * exception thrown inside onNext.
     */
    fun g3BindingAPI(bindInfo: G3BindVO) {
        val checkG3BindDisposable = RetrofitClient.retrofit
                .create(CheckG3BindService::class.java)
                .checkG3BindWithRx("Bearer " + ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", ""),
                        ApiConstants.apiVersion, bindInfo)
                // A failed request is broadcast as a refusal carrying the error, so receivers don't wait.
                .onErrorReturn { ServerResponse(info = it.toString()) }
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                onError = { Log.e(tag, it.toString()) },
                onNext = {
                    Log.i(tag, "g3BindingAPI Response: $it")
                    if (bindInfo.bindCheck != null) {
                        val loginIntent = Intent("BroadcastCheckBindG3Result")
                        loginIntent.putExtra("CheckBindG3Result", Gson().toJson(it))
                        loginIntent.setPackage(ctx.packageName)
                        ctx.sendBroadcast(loginIntent)
                    } else {
                        val loginIntent = Intent("BroadcastBindingG3Result")
                        loginIntent.putExtra("BindingG3Result", Gson().toJson(it))
                        loginIntent.setPackage(ctx.packageName)
                        ctx.sendBroadcast(loginIntent)
                    }
                }
        )
        compositeDisposable.add(checkG3BindDisposable)
    }
}

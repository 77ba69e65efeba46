/*
 * Sends an M1 control message to the server and only logs the reply or the error. The auth header
 * and API version are lazy, so each instance reads the access token once, on first use. A token
 * saved later is not seen by that instance.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log
import com.norterix.tracmo.RetrofitService.CtrlMsgService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.valueObjects.M1ControlMessage
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class M1ApiRepository(val ctx: Context) {
    private val tag = M1ApiRepository::class.java.simpleName

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private val auth: String by lazy {
        "Bearer " + ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "")
    }
    private val site: String by lazy {
        ApiConstants.apiVersion
    }

    fun sendM1ControlMessage(msg: M1ControlMessage) {
        val dispo = RetrofitClient.retrofit
                .create(CtrlMsgService::class.java)
                .sendControlMessageWithRx(auth, site, msg).singleOrError()
                .subscribeOn(Schedulers.io())

        // The upstream disposable is captured here so that doFinally can later remove the same
        // disposable that was added.
        var upstream: Disposable? = null
        // The request stays in compositeDisposable only while it is running. doOnSubscribe adds
        // it, and doFinally removes it on success, error or disposal. delete removes it without
        // disposing, so the composite does not grow with every message.
        val m1MsgDisposable = dispo
                .doOnSubscribe { upstream = it; compositeDisposable.add(it) }
                .doFinally { upstream?.let { compositeDisposable.delete(it) } }
                .subscribeBy(
                onError = { Log.e(tag, it.toString()) },
                onSuccess = { Log.i(tag, it.toString()) }
        )
    }
}

/*
 * Wraps five share-related REST calls on the shared RetrofitClient as fire-and-forget methods
 * whose results land in LiveData fields. Each method sends the lazily built bearer header and the
 * apiVersion site value. It runs the request on the IO scheduler and delivers the first response
 * on the main thread. Successful responses go to that method's own LiveData, and every failure
 * goes into shareExceptionSubject. Subscriptions are kept in one CompositeDisposable, which
 * clear() releases when the owner is done.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.norterix.tracmo.RetrofitService.MultishareAcceptSharingService
import com.norterix.tracmo.RetrofitService.MultishareDeleteShareToService
import com.norterix.tracmo.RetrofitService.MultishareGetShareFromService
import com.norterix.tracmo.RetrofitService.MultishareGetShareToService
import com.norterix.tracmo.RetrofitService.MultishareShareToService
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.valueObjects.DeviceIdVO
import com.norterix.tracmo.valueObjects.G3ShareToVO
import com.norterix.tracmo.valueObjects.ShareIdVO
import com.norterix.tracmo.valueObjects.ShareResponseMultiVO
import com.norterix.tracmo.valueObjects.ShareResponseVO
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class ShareApiRepository(ctx: Context) {

    private val tag by lazy { ShareApiRepository::class.java.simpleName }
    /**
     * Built on first use from the stored access_token and then cached, so a token saved later is
     * not seen by this instance.
     */
    private val auth by lazy {
        "Bearer ${ctx.getSharedPreferences(
            "TCLOUD_SP", Context.MODE_PRIVATE
        ).getString("access_token", "")}"
    }
    private val site by lazy { ApiConstants.apiVersion }

    /**
     * Holds every pending request so that clear() can cancel them together.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Each of these is written with .value, which LiveData allows only on the main thread;
     * observeOn(mainThread) in every method ensures that.
     */
    val acceptSharingResponse by lazy { MutableLiveData<ShareResponseVO>() }
    val deleteShareToResponse by lazy { MutableLiveData<ShareResponseVO>() }
    val shareFromResponse by lazy { MutableLiveData<ShareResponseVO>() }
    val shareToMultiResponse by lazy { MutableLiveData<ShareResponseMultiVO>() }
    val shareToResponse by lazy { MutableLiveData<ShareResponseVO>() }

    /**
     * A PublishSubject reaches only observers subscribed at emission time. Wrapping the error in
     * Exception(it.toString()) keeps only its text, not its type or stack, and failures from all
     * five methods share this one subject.
     */
    val shareExceptionSubject by lazy { PublishSubject.create<Exception>() }

    fun acceptSharing(deviceIdVO: DeviceIdVO) {
        // take(1) keeps only the first response and then completes, so one call writes its
        // LiveData at most once. The same pipeline shape repeats in each method below.
        val disposable = RetrofitClient.retrofit.create(MultishareAcceptSharingService::class.java)
            .acceptSharingWithRx(
                auth, site, deviceIdVO
            )
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "handleAcceptSharing Error: $it")
                    this.shareExceptionSubject.onNext(Exception(it.toString()))
                },
                onNext = {
                    Log.i(tag, "handleAcceptSharing Response: $it")
                    this.acceptSharingResponse.value = it
                }
            )

        // Without this registration, clear() could not cancel the request and its callbacks could
        // still fire after the owner is gone.
        compositeDisposable.add(disposable)
    }

    fun deleteShareTo(shareIdVO: ShareIdVO) {
        val disposable = RetrofitClient.retrofit.create(MultishareDeleteShareToService::class.java)
            .deleteShareWithRx(
                auth, site, shareIdVO
            )
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "handleDeleteShareTo Error: $it")
                    this.shareExceptionSubject.onNext(Exception(it.toString()))
                },
                onNext = {
                    Log.i(tag, "handleDeleteShareTo Response: $it")
                    this.deleteShareToResponse.value = it
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Calling this twice runs two requests, and whichever response arrives last sets
     * shareFromResponse.
     */
    fun fetchShareFrom(g3id: String) {
        val disposable = RetrofitClient.retrofit.create(MultishareGetShareFromService::class.java)
            .getShareFromWithRx(
                auth, site, g3id
            )
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "handleGetShareFrom Error: $it")
                    this.shareExceptionSubject.onNext(Exception(it.toString()))
                },
                onNext = {
                    Log.i(tag, "handleGetShareFrom Response: $it")
                    this.shareFromResponse.value = it
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Unlike the other fetch, this one writes a ShareResponseMultiVO into shareToMultiResponse,
     * not into shareToResponse.
     */
    fun fetchShareTo(g3id: String) {
        val disposable = RetrofitClient.retrofit.create(MultishareGetShareToService::class.java)
            .getShareToWithRx(
                auth, site, g3id
            )
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "handleGetShareTo Error: $it")
                    this.shareExceptionSubject.onNext(Exception(it.toString()))
                },
                onNext = {
                    Log.i(tag, "handleGetShareTo Response: $it")
                    this.shareToMultiResponse.value = it
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Its single response lands in shareToResponse.
     */
    fun shareTo(shareToVO: G3ShareToVO) {
        val disposable = RetrofitClient.retrofit.create(MultishareShareToService::class.java)
            .shareToWithRx(
                auth, site, shareToVO
            )
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e(tag, "handleShareTo Error: $it")
                    this.shareExceptionSubject.onNext(Exception(it.toString()))
                },
                onNext = {
                    Log.i(tag, "handleShareTo Response: $it")
                    this.shareToResponse.value = it
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * clear() disposes current subscriptions but leaves the container usable, so the methods can
     * still be called afterwards.
     */
    fun clear() {
        compositeDisposable.clear()
    }
}

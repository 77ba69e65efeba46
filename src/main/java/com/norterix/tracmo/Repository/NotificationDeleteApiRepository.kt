/*
 * Deletes selected notifications, or all of them, on the server and tells the rest of the app
 * through broadcasts. The bearer token from the "TCLOUD_SP" preferences and the API version are
 * read lazily, once per instance. Requests run on the io scheduler. An error is logged and its
 * message is shown through UiUtils.showMessage. Each subscription is added to a shared
 * CompositeDisposable.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.content.Intent
import android.util.Log
import com.norterix.tracmo.RetrofitService.DeleteNotificationService
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.valueObjects.DeleteAllNotificationVO
import com.norterix.tracmo.valueObjects.DeleteNotificationVO
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class NotificationDeleteApiRepository(private val ctx: Context) {
    private val TAG by lazy {
        NotificationDeleteApiRepository::class.java.simpleName
    }

    /**
     * Cached after first use, so a token that changes later is not sent by this instance.
     */
    private val auth: String by lazy {
        "Bearer " + ctx.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("access_token", "")
    }

    private val site: String by lazy {
        ApiConstants.apiVersion
    }

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Any response, whatever it contains, triggers broadcastDelNotification. Only a failed request
     * skips the broadcast and shows the error message instead.
     */
    fun deleteNotificationItems(deletedItems: DeleteNotificationVO) {
        val disposable = RetrofitClient.retrofit
                .create(DeleteNotificationService::class.java)
                .deleteNotificationWithRx(auth, site, deletedItems)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                onError = {
                    Log.e(TAG, it.toString())
                    UiUtils.showMessage(ctx, null, it.message)
                },
                onNext = {
                    Log.i(TAG, it.toString())
                    val intent = Intent(StationKeys.broadcastDelNotification)
                    ctx.sendBroadcast(intent)
                }
        )

        compositeDisposable.add(disposable)
    }

    /**
     * Sends DeleteAllNotificationVO(true) and checks the response. A true result broadcasts
     * broadcastRefreshNotification. Otherwise the server's info text is shown and no broadcast is
     * sent.
     */
    fun deleteAllNotificationItems() {
        val disposable = RetrofitClient.retrofit
                .create(DeleteNotificationService::class.java)
                .deleteAllNotificationWithRx(auth, site, DeleteAllNotificationVO(true))
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                onError = {
                    Log.e(TAG, it.toString())
                    UiUtils.showMessage(ctx, null, it.message)
                },
                onNext = {
                    Log.i(TAG, it.toString())
                    if (it.result) {
                        val intent = Intent(StationKeys.broadcastRefreshNotification)
                        ctx.sendBroadcast(intent)
                    } else {
                        UiUtils.showMessage(ctx, null, it.info)
                    }
                }
        )

        // Kept only so that the request can be cancelled through the shared composite.
        compositeDisposable.add(disposable)
    }
}

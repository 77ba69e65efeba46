/*
 * Sends the stored gcm_token to the cloud service, but only when the device identifier contains
 * "@"; otherwise nothing is sent.
 */
@file:JvmName("FcmTokenUploader")

package com.norterix.tracmo.util

import android.content.Context
import android.util.Log
import com.norterix.tracmo.TracMoApp

fun sendFcmTokenIfNeeded(ctx: Context) {
    val pref = ctx.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE)
    // This is null when no token has been stored, and it is passed on as is.
    val token = pref.getString("gcm_token", null)
    Log.i("FcmUtil", "out@")
    if (TracMoUtils.getDeviceIdentifier().contains("@")) {
        Log.i("FcmUtil", "in@")
        Log.i("FcmUtil", TracMoUtils.getDeviceIdentifier())
        TracMoApp.getInstance().cloudService.refreshPushToken(token, null)
    }
}

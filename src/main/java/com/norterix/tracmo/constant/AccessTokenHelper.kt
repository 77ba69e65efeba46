/*
 * Reads the stored access token from the "TCLOUD_SP" preferences and, if one is set, passes the
 * device id found inside it to cloudService.signOutDevice on an RxJava IO thread. The id comes
 * from decodeAccessToken, which parses the token's middle dot-separated segment as URL-safe Base64
 * JSON into a TokenVO.
 */
package com.norterix.tracmo.constant

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.norterix.tracmo.TracMoApp

object AccessTokenHelper {

    @JvmStatic
    fun uploadAccessToken(ctx: Context) {
        val sharedPref = ctx.getSharedPreferences(
            "TCLOUD_SP", Context.MODE_PRIVATE
        )
        val accessToken = sharedPref.getString("access_token", "")
        if (accessToken!!.isEmpty()) return
        io.reactivex.Observable.just(1)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe {
                TracMoApp.getInstance().cloudService.signOutDevice(decodeAccessToken(accessToken))
            }
    }

    @JvmStatic
    fun decodeAccessToken(accessToken: String): String? {
        val chunks = accessToken.split(
            Regex("\\."), 0
        )
        // The token needs at least two dot-separated segments, or chunks[1] throws an index error.
        val token = Base64.decode(chunks[1], Base64.URL_SAFE)
        val deviceToken = String(token)
        Log.i("APIConstant", deviceToken)

        val gson = Gson()

        val tokenVO = gson.fromJson(deviceToken, TokenVO::class.java)
        Log.i("APIConstant", tokenVO.toString())
        return tokenVO.deviceId
    }
}

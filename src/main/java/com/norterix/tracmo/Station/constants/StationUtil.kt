/*
 * Helpers for packet building, MAC formatting, Wi-Fi icon choice and refreshing the saved T4 list.
 * fetchStationMain reads the stored access token and calls StationMainService through the shared
 * RetrofitClient on the io scheduler. It passes the first response to StationMainHandler, which
 * rewrites the SavedT4 entry in Paper. The call returns at once, and the stored list changes later
 * on a background thread.
 */
package com.norterix.tracmo.Station.constants

import android.content.Context
import android.util.Log
import com.google.common.primitives.Bytes
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.services.RetrofitClient
import com.norterix.tracmo.Station.services.StationMainService
import com.norterix.tracmo.constant.ApiConstants
import com.norterix.tracmo.data.StationMainResponse
import io.paperdb.Paper
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object StationUtil {

    /**
     * Command bytes from HexString.hexToBytes come first, then the content as UTF-8 bytes, joined
     * in that order by Guava's Bytes.concat.
     */
    fun buildPacket(command: String, content: String): ByteArray {
        val commandBytes = HexString.hexToBytes(command)
        val contentBytes = content.toByteArray()
        val packetBytes = Bytes.concat(commandBytes, contentBytes)
        return packetBytes
    }

    /**
     * For example, "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF", and odd-length input such as "ABC"
     * gives "AB:C".
     */
    fun formatMacAddress(macAddInput: String): String {
        val macAdd = StringBuilder()
        var i = 0
        for (ch in macAddInput) {
            macAdd.append(ch)
            // a colon after every second character, but not after the last one
            if (i % 2 == 1 && i != macAddInput.length - 1) {
                macAdd.append(":")
            }
            i++
        }
        return macAdd.toString()
    }

    fun fetchStationMain(ctx: Context) {
        Log.i("StationUtil", "getStationMain is triggered")
        val retrofit = RetrofitClient.retrofit
        val client = retrofit.create(StationMainService::class.java)
        val sp = ctx.getSharedPreferences(
                "TCLOUD_SP",
                Context.MODE_PRIVATE
            )
        // A missing token falls back to an empty string, so the header sent is just "Bearer ".
        val token = sp.getString("access_token", "")!!
        client.getStationMainWithRx("Bearer " + token, ApiConstants.apiVersion)
        .firstOrError().subscribeOn(Schedulers.io())
            .subscribe(StationMainHandler, Consumer<Throwable> { e -> Log.e("StationUtil", "Get Station Main failed", e) })
    }

    /**
     * The bands cover every integer, so there is no gap between them: -50 gives icon 4, -65 falls
     * in -61..-70 and gives icon 2, and -71 falls through to icon 1.
     */
    fun wifiLevelIcon (level: Int): Int {
        return if (level >= -50) {
            R.drawable.ind_wifi_level_4
        } else if (level <= -51 && level >= -60) {
            R.drawable.ind_wifi_level_3
        } else if (level <= -61 && level >= -70) {
            R.drawable.ind_wifi_level_2
        } else {
            R.drawable.ind_wifi_level_1
        }
    }


    private object StationMainHandler : Consumer<StationMainResponse> {
        override fun accept(stationMainResponse: StationMainResponse?) {
            Log.i("StationUtil", "Get Station Main Response:$stationMainResponse")
            // Deleting before writing means that a response without a T4List leaves no saved list
            // rather than the previous one.
            Paper.book().delete(StationKeys.savedT4)
            if(stationMainResponse!!.T4List !== null) {
                Paper.book().write(StationKeys.savedT4, stationMainResponse!!.T4List!!)
            }

        }
    }



}

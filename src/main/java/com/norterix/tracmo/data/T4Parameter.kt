/*
 * Settings read from the t4_parm key: three integers (disconnect timer, stay timer, RSSI filter)
 * and two boolean switches.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4Parameter (
    @SerializedName("disconnect_timer") val disconnectTimer : Int,
    @SerializedName("stay_timer") val stayTimer : Int,
    @SerializedName("rssi_filter") val rssiFilter : Int,
    @SerializedName("rssi_collector") val rssiCollector : Boolean,
    @SerializedName("third_party_scan") val thirdPartyScan : Boolean
)

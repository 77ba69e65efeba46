/*
 * Network details from JSON; the uppercase SSID and BSSID keys must match exactly, and only rssi
 * is non-null.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4Network (
    @SerializedName("ipv4") val ipV4 : String?,
    @SerializedName("SSID") val ssid : String?,
    @SerializedName("BSSID") val bssid : String?,
    @SerializedName("rssi") val rssi : Int
)

/*
 * Request body that Gson turns into JSON for binding a new station, using the annotated keys.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

/**
 * Private properties still serialize, since Gson reads fields directly.
 */
data class BindNewStation(
    @SerializedName("mac_address")
    private val wifiMACAddress: String,

    @SerializedName("gps_latitude")
    private val latitude: String,

    @SerializedName("gps_longitude")
    private val longitude: String,

    @SerializedName("t4_name")
    private val T4Name: String,

    @SerializedName("Address")
    private val address: String
)

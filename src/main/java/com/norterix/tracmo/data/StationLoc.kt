/*
 * Gson model tying a t4Id to its address and GPS latitude and longitude, each kept as a string.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class StationLoc(
    @SerializedName("t4_id")
    private val t4Id: String,

    @SerializedName("address")
    private val address: String,

    @SerializedName("gps_latitude")
    private val latitude: String,

    @SerializedName("gps_longitude")
    private val longitude: String
)

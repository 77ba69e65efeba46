/*
 * Gson maps the JSON keys id and capacity onto this two-field record.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class BatteryVO(
    @SerializedName("id")
    val id: String,
    @SerializedName("capacity")
    val capacity: Int,
)

/*
 * Single-field object mapping the JSON key device_id to deviceId.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class DeviceIdVO(
    @SerializedName("device_id")
    val deviceId: String
)

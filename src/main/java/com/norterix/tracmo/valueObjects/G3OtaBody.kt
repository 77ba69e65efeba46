/*
 * Pairs a device id with a firmware version string, serialized by Gson as device_id and
 * fw_version.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class G3OtaBody (
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("fw_version")
    val fwVersion: String
)

/*
 * Describes a device binding read or written through Gson, where the optional firmware key nests a
 * FwDetailVO.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

/**
 * deviceId, macAddress and deviceMode are required, while bindCheck and firmware default to null
 * when built in Kotlin.
 */
data class G3BindVO(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("mac_address")
    val macAddress: String,

    @SerializedName("device_mode")
    val deviceMode: Int,

    @SerializedName("bind_check")
    val bindCheck: Boolean? = null,

    @SerializedName("firmware")
    val firmware: FwDetailVO? = null,

)

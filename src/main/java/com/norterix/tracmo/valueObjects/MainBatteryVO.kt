/*
 * Gson maps a capacity integer and its update_time number into this value.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class MainBatteryVO(
        @SerializedName("capacity") val capacity: Int,
        @SerializedName("update_time") val updateTime: Long) {
}

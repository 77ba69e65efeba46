/*
 * Wraps one BatteryVO under the JSON key device, adding one nesting level.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class DeviceBatteryVO(
    @SerializedName("device")
    val device: BatteryVO
)

/*
 * Wraps one G3UpdateFirmware under the JSON key firmware for Gson mapping.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class G3FwUpdateVO (
    @SerializedName("firmware")
    val firmware: G3UpdateFirmware
)

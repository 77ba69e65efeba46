/*
 * Pairs a version string with an update_time number, both mapped by Gson annotations.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class G3UpdateFirmware(
        @SerializedName("update_time") val updateTime: Long,
        @SerializedName("version") val version: String) {
}

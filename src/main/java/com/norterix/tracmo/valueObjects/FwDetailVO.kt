/*
 * Holds the same four firmware JSON keys as Firmware, but every field is nullable, and image_url
 * maps to imgUrl rather than imageUrl.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class FwDetailVO(
    @SerializedName("version")
    val version: String?,
    @SerializedName("update_time")
    val updateTime: Long?,
    @SerializedName("new_version")
    val newVersion: String?,
    @SerializedName("image_url")
    val imgUrl: String?,
)

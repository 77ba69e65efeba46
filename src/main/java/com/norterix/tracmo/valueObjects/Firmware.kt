/*
 * Carries firmware version data that Gson maps from snake_case JSON keys such as image_url; every
 * field is declared non-null.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class Firmware(
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("new_version")
    val newVersion: String,
    @SerializedName("update_time")
    val updateTime: Long,
    @SerializedName("version")
    val version: String
)

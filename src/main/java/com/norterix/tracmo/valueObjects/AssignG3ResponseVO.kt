/*
 * Gson maps each snake_case JSON key here onto a camelCase property through its SerializedName
 * annotation.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

/**
 * Gson skips Kotlin null checks, so a missing key can leave a non-null property null.
 */
data class AssignG3ResponseVO(
    @SerializedName("result")
    val result: Boolean,
    @SerializedName("code")
    val code: Int,
    @SerializedName("photo")
    val photo: String,
    @SerializedName("color_code")
    val colorCode: String,
    @SerializedName("default_name")
    val defaultName: String,
    @SerializedName("sync_config")
    val syncConfig: SyncConfig,
    @SerializedName("firmware")
    val firmware: Firmware,
    @SerializedName("assign_parm")
    val assignParm: Int,
)

/*
 * Maps the JSON keys adv_settings and update_time onto a String and a Long.
 */
package com.norterix.tracmo.constant

import com.google.gson.annotations.SerializedName

data class SyncSingleConfig(
    @SerializedName("adv_settings") val advSettings: String,
    @SerializedName("update_time") val updateTime: Long)

/*
 * Carries adv_settings as a raw String beside a numeric update_time, both filled by Gson.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class SyncConfig(
        @SerializedName("adv_settings")val advSettings: String,
        @SerializedName("update_time")val updateTime: Long)

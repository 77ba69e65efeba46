/*
 * Gson model of a reply carrying a result flag, a code and an optional T4Info list, null when
 * absent.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class StationMainResponse(
        @SerializedName("result")
        var result: Boolean = false,

        @SerializedName("code")
        private var code: Int = 0,

        @SerializedName("t4_list")
        var T4List: List<T4Info>? = null
)

/*
 * Gson fills this from a reply carrying result, code, username and a main list of MainInfo
 * entries.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class GetMainResponse(
    @SerializedName("result") val result: Boolean,
    @SerializedName("code") val code: Int,
    @SerializedName("username") val userName: String,
    @SerializedName("main") val main: List<MainInfo>
) {
}

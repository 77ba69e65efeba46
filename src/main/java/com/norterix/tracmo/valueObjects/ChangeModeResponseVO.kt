/*
 * Gson-mapped reply holding only an integer code and a result flag.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ChangeModeResponseVO(
    @SerializedName("code")
    val code: Int,
    @SerializedName("result")
    val result: Boolean,
)

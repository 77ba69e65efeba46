/*
 * Gson maps the cmd and duration keys; duration is read as a string.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class CmdInfo(
    @SerializedName("cmd")
    val cmd: String,
    @SerializedName("duration")
    val duration: String
)

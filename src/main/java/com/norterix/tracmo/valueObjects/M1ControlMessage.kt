/*
 * Gson maps a t4_id and a ctrl array of CmdInfo entries into this message.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class M1ControlMessage(
        @SerializedName("t4_id") val t4Id: String,
        @SerializedName("ctrl") val controlArr: List<CmdInfo>) {
}

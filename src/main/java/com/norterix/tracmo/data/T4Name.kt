/*
 * Pairs an identifier with its name under the t4_id and t4_name keys.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4Name (
    @SerializedName("t4_id") val T4_ID : String,
    @SerializedName("t4_name") val T4Name : String
)

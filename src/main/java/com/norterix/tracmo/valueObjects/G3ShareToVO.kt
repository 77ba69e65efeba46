/*
 * Gson maps the JSON keys device_id and share_to onto these two strings.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class G3ShareToVO (
        @SerializedName("device_id") val deviceId:String,
        @SerializedName("share_to") val shareToEmail:String) {
}

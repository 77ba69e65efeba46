/*
 * Gson fills result, code and info, the device name and photo, and two lists; both share_to and
 * share_from entries parse into the same ShareToInfoVO type.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareResponseVO(@SerializedName("result") val result: Boolean, @SerializedName("code")val code: Int, @SerializedName("info")val info: String, @SerializedName("share_to")val shareToInfo: List<ShareToInfoVO>, @SerializedName("share_from")val shareFrom: List<ShareToInfoVO>, @SerializedName("device_name")val deviceName: String, @SerializedName("device_photo")val devicePhoto: String)

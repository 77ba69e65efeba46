/*
 * Gson reads a response's result flag, numeric code, device name and photo, and parses each
 * share_to element into a ShareToMultiInfoVO.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareResponseMultiVO(@SerializedName("result")val result: Boolean, @SerializedName("code")val code: Int, @SerializedName("device_name")val deviceName: String, @SerializedName("device_photo")val devicePhoto: String, @SerializedName("share_to")val shareTo: List<ShareToMultiInfoVO>)

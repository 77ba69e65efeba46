/*
 * Gson-mapped request body for AddStpService, with the device_mode value nested under app_stp.
 */
package com.norterix.tracmo.util

import com.google.gson.annotations.SerializedName

data class AddStpVO(
    @SerializedName("app_type") var appType: String?,
    @SerializedName("per_mobile") var perMobile: Boolean,
    @SerializedName("app_stp") var appStp: AppStpVO?
)

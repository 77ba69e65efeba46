/*
 * Gson-mapped body for DeleteStpService, carrying the device_id sent with the request.
 */
package com.norterix.tracmo.util

import com.google.gson.annotations.SerializedName

data class DeleteStpVO(
    @SerializedName("device_id") var deviceId: String?
)

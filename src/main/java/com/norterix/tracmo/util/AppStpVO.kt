/*
 * Gson-mapped object serialized as the app_stp field of AddStpVO.
 */
package com.norterix.tracmo.util

import com.google.gson.annotations.SerializedName

data class AppStpVO(
    @SerializedName("device_mode") var deviceMode: Int
)

/*
 * Gson-mapped payload of type, message and device id, whose unread_count key fills the
 * unreadAmount property.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class FcmVO(
    @SerializedName("type")
    val type: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("unread_count")
    val unreadAmount: Int
)

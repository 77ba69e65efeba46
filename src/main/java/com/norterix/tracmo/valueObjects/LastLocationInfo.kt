/*
 * Gson maps a location record into this class: coordinates, a reason code with its ReasonDataVO
 * details, the sending device id and two timestamps.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

/**
 * Latitude and longitude are kept as strings, so numeric use needs parsing first.
 */
data class LastLocationInfo(
        @SerializedName("gps_latitude") val latitude:String,
        @SerializedName("gps_longitude") val longitude:String,
        @SerializedName("reason_code") val reasonCode: Int,
        @SerializedName("scaned_at") val scanedAt: Long,
        @SerializedName("sender_device_id") val senderDeviceId: String,
        @SerializedName("reason_data") val reasonData: ReasonDataVO,
        @SerializedName("created_at") val createdAt: Long) {
}

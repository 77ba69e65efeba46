/*
 * The per-device setting record kept in Paper and sent inside SyncConfig. Equality and hash use
 * deviceId alone, so a set holds one record per device.
 */
package com.norterix.tracmo.constant

import com.google.gson.annotations.SerializedName

data class DeviceAdvVO(
  @SerializedName("device_id") val deviceId: String,
  @SerializedName("adv_settings") val advSettings: String,
  @SerializedName("update_time") val updateTime: Long,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as DeviceAdvVO
    return deviceId == other.deviceId
  }

  override fun hashCode(): Int {
    return deviceId.hashCode()
  }
}

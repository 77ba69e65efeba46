/*
 * Gson-mapped record for one tracked device, with its identity, photo, last location, sharing,
 * battery, sync settings, firmware, unread count and owner details. Each property is bound to its
 * JSON key by @SerializedName, so the Kotlin names can differ from the keys; for example,
 * "headshotl" fills userHeadPhoto.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName
import com.norterix.tracmo.constant.SyncSingleConfig

/**
 * Gson fills these properties by reflection, so a key missing from the JSON can leave a non-null
 * property holding null.
 */
data class MainInfo(
  @SerializedName("app_name") val appName: String,
  @SerializedName("mac_address") val macAddress: String,
  @SerializedName("photo") val photo: String,
  @SerializedName("last_location_info") val lastLocationInfo: LastLocationInfo,
  @SerializedName("device_id") val deviceId:String,
  @SerializedName("name") val name:String,
  @SerializedName("sharing") val sharing: ShareInfo,
  @SerializedName("battery")val deviceBatteryInfo :MainBatteryVO,
  @SerializedName("sync_config") val syncConfig: SyncSingleConfig,
  @SerializedName("device_mode") val deviceMode: Int,
  @SerializedName("color_code")val colorCode: String,
  @SerializedName("firmware") val firmware: FwDetailVO,
  @SerializedName("unread_count") val unReadCount: Int,
  @SerializedName("locale") val locale: String,
  @SerializedName("headshotl") val userHeadPhoto : String,
  @SerializedName("fullname") val fullName :String
)

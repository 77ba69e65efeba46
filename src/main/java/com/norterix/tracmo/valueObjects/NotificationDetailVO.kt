/*
 * Gson-mapped single notification entry, as listed inside NotificationVO. It carries the text, its
 * type, the related device, an optional photo and link, and coordinates.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class NotificationDetailVO(
  @SerializedName("id")
  val id: String,
  @SerializedName("created_time")
  val createdTime: Long,
  @SerializedName("message")
  val message: String,
  @SerializedName("subject")
  val subject: String,
  @SerializedName("type")
  val type: String,
  @SerializedName("device_id")
  val deviceId: String,
  @SerializedName("locale")
  val locale: String,
  @SerializedName("gps_longitude")
  val longitude: String,
  @SerializedName("gps_latitude")
  val latitude: String,
  @SerializedName("photo")
  val photo: String,
  @SerializedName("scaned_at")
  val scannedAt: Long,
  @SerializedName("external_link")
  val externalLink: String
)

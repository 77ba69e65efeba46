/*
 * One page of notifications, with a result flag, a code and a link that may be null.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class NotificationVO(
  @SerializedName("result")
  val result: Boolean,
  @SerializedName("code")
  val code: Int,
  @SerializedName("notifications")
  val notifications: List<NotificationDetailVO>,
  @SerializedName("next_page_url")
  val nextPageUrl: String?
)

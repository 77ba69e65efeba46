/*
 * Wraps a list of strings, read or written under the JSON key notifications.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class DeleteNotificationVO(
    @SerializedName("notifications") val deleteNotificationItems: List<String>
)

/*
 * Gson object with one flag, serialized under the key empty_all.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class DeleteAllNotificationVO(
    @SerializedName("empty_all") val empty_all: Boolean
)

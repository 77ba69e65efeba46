/*
 * Has the same four JSON keys and field types as ShareToInfoVO, but is the separate type used by
 * ShareResponseMultiVO.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareToMultiInfoVO (@SerializedName("fullname")val fullName: String, @SerializedName("headshot")val headShot: String, @SerializedName("is_pending")val isPending: Boolean, @SerializedName("id")val id: String)

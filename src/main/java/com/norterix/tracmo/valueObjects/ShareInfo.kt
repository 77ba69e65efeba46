/*
 * Gson reads a status string and the is_pending flag into a Boolean.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareInfo (@SerializedName("status")val status: String, @SerializedName("is_pending")val isPending: Boolean)

/*
 * Holds one share entry; Gson maps the fullname, headshot, is_pending and id JSON keys onto
 * camel-case properties.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class ShareToInfoVO (@SerializedName("fullname")val fullName: String, @SerializedName("headshot")val headShot: String, @SerializedName("is_pending")val isPending: Boolean, @SerializedName("id")val id: String)

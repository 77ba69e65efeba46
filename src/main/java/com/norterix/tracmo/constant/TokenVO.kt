/*
 * Maps token JSON fields by name; the four String fields are nullable, while exp and iat are
 * non-null Long values.
 */
package com.norterix.tracmo.constant

import com.google.gson.annotations.SerializedName

data class TokenVO(
        @SerializedName("app_id")
        var appId: String?,
        @SerializedName("username")
        var username: String?,
        @SerializedName("device_id")
        var deviceId: String?,
        @SerializedName("scope")
        var scope: String?,
        @SerializedName("exp")
        var exp: Long,
        @SerializedName("iat")
        var iat: Long
)

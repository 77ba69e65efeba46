/*
 * Maps a reply holding result and code, plus new_version and image_url read into newVersion and
 * imgUrl, all declared non-null.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class G3OtaResponse (
    @SerializedName("result")
    val result: Boolean,

    @SerializedName("code")
    val code: Int,

    @SerializedName("new_version")
    val newVersion: String,

    @SerializedName("image_url")
    val imgUrl: String,
)

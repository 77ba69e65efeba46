/*
 * Maps a response with result, code, optional info text, and an in_t4_range flag plus its
 * in_t4_range_ttl number.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

/**
 * Property names keep the snake_case JSON spelling, unlike the camelCase names in the other value
 * objects.
 */
data class G3InT4RangeVO (
    @SerializedName("result")
    val result: Boolean,

    @SerializedName("code")
    val code: Int,

    @SerializedName("info")
    val info: String?,

    @SerializedName("in_t4_range")
    val in_t4_range: Boolean,

    @SerializedName("in_t4_range_ttl")
    val in_t4_range_ttl: Long,
)

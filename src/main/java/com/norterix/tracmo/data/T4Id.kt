/*
 * Gson body wrapping a single T4 id under the "t4_id" key.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class T4Id(
        @SerializedName("t4_id")
        private val T4_ID: String)

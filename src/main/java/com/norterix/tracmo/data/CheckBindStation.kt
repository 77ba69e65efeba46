/*
 * Request body asking whether the given MAC address is bound; bindCheck is sent as true unless a
 * caller overrides it.
 */
package com.norterix.tracmo.data

import com.google.gson.annotations.SerializedName

data class CheckBindStation(
        @SerializedName("mac_address")
        private val macAdd: String,
        @SerializedName("bind_check")
        private val bindCheck: Boolean = true
        )

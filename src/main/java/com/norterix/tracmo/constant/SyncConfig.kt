/*
 * Wraps a list of DeviceAdvVO read from the JSON key sync_config.
 */
package com.norterix.tracmo.constant

import com.google.gson.annotations.SerializedName

data class SyncConfig(
    @SerializedName("sync_config") private val syncConfig: List<DeviceAdvVO>
)

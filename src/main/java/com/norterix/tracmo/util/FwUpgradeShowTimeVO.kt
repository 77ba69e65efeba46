/*
 * Gson-mapped pair of an id and a timestamp.
 */
package com.norterix.tracmo.util

import com.google.gson.annotations.SerializedName

data class FwUpgradeShowTimeVO(
    @SerializedName("id") val id: String,
    @SerializedName("timestamp") val timestamp: Long
) {
    // Equality and hash depend only on the id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FwUpgradeShowTimeVO
        // Two entries with the same id but different timestamps count as equal, so a set keeps
        // only one per id.
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

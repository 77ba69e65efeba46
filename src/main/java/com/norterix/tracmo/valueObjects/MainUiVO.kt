/*
 * Pairs a numeric type with a string key, and identity comes from the key alone.
 */
package com.norterix.tracmo.valueObjects

import com.google.gson.annotations.SerializedName

data class MainUiVO(
  @SerializedName("type") val type: Int,
  @SerializedName("key") val key: String
) {
  // Equality and hash depend on the key only.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Rejects null and objects of any other class before the cast below.
    if (javaClass != other?.javaClass) return false
    other as MainUiVO
    // Type is ignored here, so two entries with the same key but different types count as equal,
    // and a set keeps only one of them.
    return key == other.key
  }

  override fun hashCode(): Int = key.hashCode()
}

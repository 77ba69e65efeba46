/*
 * Wraps a single non-null alertInfo string in a data class compared by value.
 */
package com.norterix.tracmo.constant

data class TracMoAdvSetting(
    val alertInfo: String,
)

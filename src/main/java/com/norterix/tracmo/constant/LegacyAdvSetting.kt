/*
 * Pairs the signed legacy alert integer with its repeat integer.
 */
package com.norterix.tracmo.constant

data class LegacyAdvSetting(val alert: Int, val alertRepeat: Int)

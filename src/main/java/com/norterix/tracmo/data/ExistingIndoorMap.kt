/*
 * Pairs an indoor map URL with the strings listed in usedBy.
 */
package com.norterix.tracmo.data

data class ExistingIndoorMap(
    val mapUrl: String,
    val usedBy: List<String>
)

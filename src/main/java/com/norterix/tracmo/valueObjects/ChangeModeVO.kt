/*
 * Plain model with no Gson names; isSelected is mutable and starts false.
 */
package com.norterix.tracmo.valueObjects

data class ChangeModeVO(
    val title: String,
    val description: String?,
    val detailDescription: String,
    val lottieSrc: String,
    var isSelected: Boolean = false
)

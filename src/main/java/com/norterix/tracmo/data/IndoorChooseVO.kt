/*
 * Immutable pair of a picture type code and a picture location string.
 */
package com.norterix.tracmo.data

data class IndoorChooseVO(
    val picType: Int,
    val picLoc: String
) {
    companion object
}

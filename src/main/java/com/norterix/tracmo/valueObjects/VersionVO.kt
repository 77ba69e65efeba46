/*
 * Parses a dotted version string into three parts and orders versions numerically by the second
 * part, then the third.
 */
package com.norterix.tracmo.valueObjects

data class VersionVO(val ver: String) : Comparable<VersionVO> {
    private var ver1st: String
    private var ver2nd: String
    private var ver3rd: String

    /**
     * Needs at least three dot-separated parts; fewer throw IndexOutOfBoundsException, and any
     * parts after the third are ignored.
     */
    init {
        val verSplit = ver.split(".")
        ver1st = verSplit[0]
        ver2nd = verSplit[1]
        ver3rd = verSplit[2]
    }

    // Only the second and third parts take part in equality, hashing and ordering.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VersionVO

        if (ver2nd != other.ver2nd) return false
        if (ver3rd != other.ver3rd) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ver2nd.hashCode()
        result = 31 * result + ver3rd.hashCode()
        return result
    }

    /**
     * Parts are compared as integers, so "1.2.10" ranks above "1.2.9", and a non-numeric part
     * throws NumberFormatException here.
     */
    override fun compareTo(other: VersionVO): Int {
        return if (equals(other)) {
            0
        } else if (ver2nd.toInt() > other.ver2nd.toInt()) {
            1
        } else if (ver2nd.toInt() < other.ver2nd.toInt()) {
            -1
        } else if (ver3rd.toInt() > other.ver3rd.toInt()) {
            1
        } else -1
    }

    override fun toString(): String {
        return "$ver)"
    }
}

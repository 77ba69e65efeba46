/*
 * Plain mutable holder for optional device text fields and a numeric updatedAt, each defaulting to
 * null or zero.
 */
package com.norterix.tracmo.Object

class DeviceInfo {
        var name: String? = null

        var version: String? = null

        var model: String? = null

        var updatedAt: Long = 0

        var region: String? = null

        var status: String? = null

        var label: String? = null

        var type: String? = null

        // intentionally does nothing
        fun setEnabled(b: Boolean) {

        }
}

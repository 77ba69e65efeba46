/*
 * Closed set of firmware outcomes; only the equal-version and upgrade-success cases carry a
 * version string.
 */
package com.norterix.tracmo.events

sealed class FirmwareEvent {
    object FwCheckEvent : FirmwareEvent()
    object FwFailureEvent : FirmwareEvent()
    object FwNoneEvent : FirmwareEvent()
    data class FwVersionEqualEvent(val deviceVersion: String) : FirmwareEvent()
    data class FwUpgradeSuccessEvent(val completeVersion: String) : FirmwareEvent()
}

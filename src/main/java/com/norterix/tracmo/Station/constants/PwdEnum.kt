/*
 * Six Wi-Fi security types; reordering the constants changes each ordinal.
 */
package com.norterix.tracmo.Station.constants

enum class PwdEnum {
    open,
    WEP,
    WPA_PSK,
    WPA2_PSK,
    WPA_WPA2_PSK,
    WPA2_ENTERPRISE
}

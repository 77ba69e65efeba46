/*
 * Parses a fixed-layout byte record about the connected Wi-Fi network and exposes its fields as
 * text and numbers, partly through the IndoorLocation properties.
 */
package com.norterix.tracmo.data

import com.norterix.tracmo.Station.constants.HexString

class ConnectedWifi(wifiData: ByteArray) : IndoorLocation {

    /**
     * Slices are copied at construction, so wifiData needs at least 47 bytes or copyOfRange
     * throws.
     */
    private val symbolBytes = wifiData.copyOfRange(0, 2)
    private val ipBytes = wifiData.copyOfRange(2, 6)
    private val rssiBytes = wifiData.copyOfRange(6, 7)
    private val bssidBytes = wifiData.copyOfRange(7, 13)
    private val ssidBytes = wifiData.copyOfRange(13, 46)
    private val authTypeBytes = wifiData.copyOfRange(46, 47)

    override val mapId: String get() {
        // The SSID field is zero-padded to 33 bytes; the padding is not part of the name.
        return String(ssidBytes).trimEnd('\u0000')
    }

    override val indoorX: Int get() {
        return authTypeBytes[0].toInt()
    }

    override val indoorY: Int get() {
        return rssiBytes[0].toInt()
    }

    fun getSymbol(): String {
        return HexString.bytesToHex(symbolBytes)
    }

    fun getBssid(): String {
        var bssidString = ""
        bssidBytes.forEach {
            // Bytes are masked to 0..255 and written in hex without zero padding, so 0x0A becomes
            // "a"; the trailing colon is cut off below.
            bssidString += (it.toInt() and 0xFF).toString(16) + ":"
        }
        return bssidString.substring(0, bssidString.length - 1)
    }

    fun getIp(): String {
        var ipString = ""
        ipBytes.forEach {
            // For bytes C0 A8 01 05 this builds "192.168.1.5." and the final dot is then removed.
            ipString += (it.toInt() and 0xFF).toString() + "."
        }
        return ipString.substring(0, ipString.length - 1)
    }

    override fun toString(): String {
        return "ConnectedWifi(Symbol=${getSymbol()}, IP=${getIp()}, RSSI=${indoorY}, BSSID=${getBssid()}, SSID=${mapId}, AuthType=${indoorX})"
    }

}

package com.norterix.tracmo.bluetooth

import com.norterix.tracmo.Station.constants.HexString

object GattUuids {

    /**
     * Lower-cased so they compare equal to toUuidString output.
     */
    private val uuidZero    = "aa4d59747261634d6fef436f0FFF00e8".lowercase()
    private val uuidThree   = "aa4d59747261634d6fef436f3FFF00e8".lowercase()
    private val uuidOne     = "aa4d59747261634d6fef436f1FFF00e8".lowercase()

    fun getUuidZero (): String {
        return uuidZero
    }

    fun getUuidThree (): String {
        return uuidThree
    }

    fun getUuidOne (): String {
        return uuidOne
    }

    // The uuid is at bytes [9-24] of rawData, so perform copyOfRange on that array
    // HexString.bytesToHex() converts that 'uuid' byte array to a (HEX) String
    // .lowercase() turns the String into all lower-case characters
    fun toUuidString(rawData: ByteArray): String {
        // The end index is exclusive, giving 16 bytes, or 32 hex characters. Input shorter than 25
        // bytes throws.
        return HexString.bytesToHex(rawData.copyOfRange(9, 25)).lowercase()
    }
}

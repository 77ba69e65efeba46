/*
 * Lists the failure kinds as a sealed class, so a when over G3Exceptions can cover every case
 * without an else branch.
 */
package com.norterix.tracmo.valueObjects

sealed class G3Exceptions {
    object G3Disconnected : G3Exceptions()
    object G3SRFail : G3Exceptions()
    object G3ScanError : G3Exceptions()
    object G3OTABatteryLow : G3Exceptions()
    object BleNotificationError :G3Exceptions()
    object G3OADFail : G3Exceptions()
    object G310secTimeoutError : G3Exceptions()
    object G3WriteCommandError : G3Exceptions()
    /**
     * G3BindError is the only case that carries data, a message string; the others are singleton
     * objects compared by identity.
     */
    data class G3BindError(val msg : String) : G3Exceptions()
}

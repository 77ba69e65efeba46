/*
 * When the flag shows no connection, restarts scanning on the current TracService instance, if one
 * exists.
 */
package com.norterix.tracmo.bluetooth

object ServiceStopHelper {

    fun stopServiceIfDisconnected(isConnected: Boolean) {

        if (!isConnected) {
            val service = TracService.getInstance()
            if (service != null) {
                service.restartScan()
            }

        }

    }
}

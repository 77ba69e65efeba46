/*
 * Fixed Bluetooth LE characteristic UUIDs, plus a device name and hardware code chosen by build
 * flavor: "Tracmo" gets one pair of values and every other flavor gets the other.
 */
package com.norterix.tracmo.constant

import com.norterix.tracmo.BuildConfig

import java.util.UUID

object BleUuids {
  // Characteristic UUID 0xFFC1
  val characteristicFfc1Uuid: UUID =
    UUID.fromString("f000ffc1-0451-4000-b000-000000000000")

  // Characteristic UUID 0xFFC2
  val characteristicFfc2Uuid: UUID =
    UUID.fromString("f000ffc2-0451-4000-b000-000000000000")

  // Battery Level characteristic UUID
  val batteryLevelUuid: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

  // Firmware Revision String characteristic UUID
  val firmwareRevisionUuid: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")

  // Vendor-specific UUIDs
  val vendorUuid01: UUID = UUID.fromString("e8009a01-4143-5453-5162-6c696e6b73ec")
  val vendorUuid02: UUID = UUID.fromString("e8009a02-4143-5453-5162-6c696e6b73ec")
  val vendorUuid03: UUID = UUID.fromString("e8009a03-4143-5453-5162-6c696e6b73ec")

  // Device identification
  val deviceName = if (BuildConfig.FLAVOR == "Tracmo") "tracMo F0" else "CubiTagF1"

  /**
   * The flavor check is an exact string match, so any other flavor name gets the CubiTag values.
   */
  val hardwareCode = if (BuildConfig.FLAVOR == "Tracmo") "CA" else "CB"
}

package com.norterix.tracmo.Station.constants

import java.util.UUID

object StationKeys {

    val isExistingT4 = "isExistingT4"
    val isExistingT4FwVersion = "isExistingT4FwVersion"

    val stationWifiList = "StationWifiList"
    val stationCurrentWifi = "StationCurrentWifi"

    val percentageInfo = "PercentageInfo"
    val addNewStation = "AddNewStation"
    val tempMapAddress = "tempMapAddress"
    val existingIndoor = "ExistingIndoor"
    val mapUrl = "MapUrl"
    @JvmStatic val savedT4 = "SavedT4"

    /**
     * Values below are hex command text for StationUtil.buildPacket, which hex-decodes the command
     * part.
     */
    val zeroCode = "00"
    val code7004 = "7004"
    val code7005 = "7005"
    val code7007 = "7007"
    val code700800 = "700800"
    val code2F0A = "2F0A"
    val code0706 = "0706"
    val code0707 = "0707"
    val code0709 = "0709"
    val code2F08 = "2F08"
    val code1234 = "1234"
    val code5678 = "5678"
    val code10 = "10"
    /**
     * Same value as code10, but a separate constant: editing one leaves the other unchanged.
     */
    val code10Alt = "10"
    val code1001 = "1001"
    val code2001 = "2001"
    val code9453 = "9453"
    val code0703 = "0703"
    /**
     * Standard Bluetooth GATT Firmware Revision String characteristic, read as text.
     */
    val firmwareRevisionUuid: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")

    val UUID_A = UUID.fromString("e8009b01-4143-5453-5162-6c696e6b73ec")
    val UUID_B = UUID.fromString("e8009b02-4143-5453-5162-6c696e6b73ec")
    val typeT = "T"
    val allT4Info = "AllT4Info"
    val codeOne = "01"
    val stationMainInfo = "stationMainInfo"
    val scanWifiIndex = "ScanWifiIndex"
    /**
     * Same value as codeOne and kept separate, like code10Alt.
     */
    val codeOneAlt = "01"
    val t4Info = "t4Info"
    val t4FwVersion = "t4FwVersion"
    val ssid = "SSID"
    val freeWifiIndicator = "FreeWifiIndicator"
    val zeroFillStr = "00000000"
    /**
     * Only its length counts: T4BLERepository draws a random IV seed of this many bytes, and
     * AesCipher repeats the seed eight times into the 16-byte AES IV, so it is 2 bytes.
     */
    val stationIVSet = "0000"
    val stationPrefix = "Station "
    val packetLength = 8
    val selectedT4 = "SelectedT4"
    /**
     * Broadcast keys below are matched as exact strings, so renaming one breaks every sender or
     * receiver still using the old text.
     */
    val broadcastWifiList = "BroadcastWifiList"
    val broadcastCurrentWifi = "BroadcastCurrentWifi"
    /**
     * AES-128 key of the unlock exchange (T4BLERepository). The product's key is not in the source;
     * this stand-in value is shared with the stand-in Station of the tests.
     */
    val wifiKeyHex = "0F1E2D3C4B5A69788796A5B4C3D2E1F0"
    val broadcastNetworkOk = "BroadcastNetworkOK"
    val broadcastOtaPercentage = "BroadcastOTAPercentage"
    val broadcastOtaReady = "BroadcastOTAReady"
    val broadcastUnlockOk = "BroadcastUnlockOK"
    val broadcastCheckBindResult = "BroadcastCheckBindResult"
    val broadcastBindStationOk = "BroadcastBindStationOK"
    val broadcastUpdateLocOk = "BroadcastUpdateLocOk"
    val broadcastGotOneT4Signal = "BroadcastGotOneT4Signal"
    val broadcastFirmwareVersion = "BroadcastGetFirmwareVersion"
    val broadcastRefreshNotification = "BroadcastRefreshNotification"
    val broadcastDelNotification = "BroadcastDelNotification"
    val scannedT4BleMac = "ScannedT4BLEMac"
    val unlockWifiOkMac = "UnlockWifiOKMAC"
    val checkBindResult = "CheckBindResult"
    val bindStationMac = "BindStationMAC"




    val maxPayloadSize = 158

}

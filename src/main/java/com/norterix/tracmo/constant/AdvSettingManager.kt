/*
 * Keeps each device's alert configuration in step across three stores: the app data store, which
 * holds a signed alert integer and a repeat integer; a Paper set of DeviceAdvVO records, which
 * hold an eight-hex-character string and a timestamp; and the cloud, reached through
 * AdvSettingApiRepository. Two converters translate between the integer pair and the hex string.
 * During sync, records are matched by device id and updateTime decides the direction. A synced
 * setting that is at least as new is written into both local stores, while a newer local record is
 * sent to the API. When no local record exists, defaults chosen by app name and device mode are
 * seeded into all three stores.
 */
@file:JvmName("AdvSettingManager")

package com.norterix.tracmo.constant

import android.content.Context
import android.util.Log

import com.norterix.tracmo.constant.AdvDataUtils.binaryToHex
import com.norterix.tracmo.constant.AdvDataUtils.hexToBinary

import com.norterix.tracmo.Repository.AdvSettingApiRepository
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.valueObjects.MainInfo

import io.paperdb.Paper

import kotlin.math.abs
import kotlin.math.sign

// region Conversion Methods

fun legacyToTracMoAdvSetting(legacyAdvSetting: LegacyAdvSetting): TracMoAdvSetting {
  Log.i("AdvSetting", "legacyAdvToTracMoAdv")
  // A positive alert means the main toggle is on, and zero or a negative alert both mean off.
  val mainToggleState = if (legacyAdvSetting.alert.sign == 1) 1 else 0
  val alertValue = abs(legacyAdvSetting.alert)
  // The value is zero-padded to nine digits, and indexes 3 to 8 hold the six sound flags; each
  // flag must be 0 or 1, or the base-2 parse below throws.
  val alertDigits = ("0".repeat(9 - alertValue.toString().length) + alertValue).toList()
  // Leading digits of the legacy alert; 0 falls back to 8
  var ctrlDeviceInfo = alertValue / 1000000
  if (ctrlDeviceInfo == 0) {
    ctrlDeviceInfo = 8
  }
  val phoneMoveSound = alertDigits[3].toString().toInt()
  val tracmoMoveSound = alertDigits[4].toString().toInt()
  val phoneInRangeSound = alertDigits[5].toString().toInt()
  val tracmoInRangeSound = alertDigits[6].toString().toInt()
  val phoneOutRangeSound = alertDigits[7].toString().toInt()
  val tracmoOutRangeSound = alertDigits[8].toString().toInt()
  // Adding 101 makes each interval byte one more than its legacy digits: alertRepeat 0 becomes
  // 101, giving request 1 and response 1.
  val intervalValue = legacyAdvSetting.alertRepeat + 101
  val requestInterval = (intervalValue % 10000) / 100
  val responseInterval = intervalValue % 100

  Log.i("Adv mainToggle", mainToggleState.toString())
  Log.i("Adv movingPhoneSound", phoneMoveSound.toString())
  Log.i("Adv movingTracMoSound", tracmoMoveSound.toString())
  Log.i("Adv inRangePhoneSound", phoneInRangeSound.toString())
  Log.i("Adv inRangeTracMoSound", tracmoInRangeSound.toString())
  Log.i("Adv outRangePhoneSound", phoneOutRangeSound.toString())
  Log.i("Adv outRangeTracMoSound", tracmoOutRangeSound.toString())

  // The flags are packed in reverse digit order, with the toggle as the lowest bit and a zero top
  // bit.
  val binaryInput =
    "0${tracmoOutRangeSound}${phoneOutRangeSound}${tracmoInRangeSound}${phoneInRangeSound}${tracmoMoveSound}${phoneMoveSound}${mainToggleState}"
  val hexResult = binaryToHex(binaryInput).uppercase()
  Log.i("Adv", hexResult)

  // Worked example: alert 0 and alertRepeat 0 give toggle 0, no flags, ctrl 8 and intervals 1 and
  // 1, which produces "00080101".
  return TracMoAdvSetting(
    buildString {
      append(if (hexResult.length == 1) "0" else "")
      append(hexResult)
      append(String.format("%02X", ctrlDeviceInfo))
      append(String.format("%02X", requestInterval))
      append(String.format("%02X", responseInterval))
    }
  )
}

fun tracMoToLegacyAdvSetting(tracMoAdvSetting: TracMoAdvSetting): LegacyAdvSetting {
  Log.i("AdvSetting", "tracMoAdvToLegacyAdv")
  // At least four hex pairs are expected, and fewer throws IndexOutOfBoundsException.
  val hexComponents = tracMoAdvSetting.alertInfo.chunked(2)
  // padStart restores the zeros that hexToBinary drops, so index 0 is the top bit and index 7 is
  // the toggle.
  val binaryString = hexToBinary(hexComponents[0]).padStart(8, '0').toList()
  Log.i("Adv", binaryString.toString())
  binaryString[0].toString().toInt()
  val phoneMoveSound = binaryString[1].toString().toInt()
  val tracmoMoveSound = binaryString[2].toString().toInt()
  val phoneInRangeSound = binaryString[3].toString().toInt()
  val tracmoInRangeSound = binaryString[4].toString().toInt()
  val phoneOutRangeSound = binaryString[5].toString().toInt()
  val tracmoOutRangeSound = binaryString[6].toString().toInt()
  val mainToggleSign = binaryString[7].toString().toInt()
  // The second byte, in decimal, becomes the leading digits of the alert, which is the slot the
  // forward conversion fills from ctrlDeviceInfo.
  val requestInterval = hexComponents[1].toInt(16)
  val responseIntervalFirstDigit = hexComponents[2].toInt(16)
  val responseIntervalSecondDigit = hexComponents[3].toInt(16)
  // Subtracting 1 undoes the +101 added in legacyToTracMoAdvSetting.
  val responseInterval = responseIntervalFirstDigit - 1
  val finalInterval = responseIntervalSecondDigit - 1
  val alertSign = if (mainToggleSign == 1) "" else "-"
  val alertString =
    buildString {
      append(alertSign)
      append(requestInterval)
      // Bits 6 down to 1 become the six legacy digits, which restores the digit order the forward
      // conversion packed.
      append(tracmoOutRangeSound)
      append(phoneOutRangeSound)
      append(tracmoInRangeSound)
      append(phoneInRangeSound)
      append(tracmoMoveSound)
      append(phoneMoveSound)
    }
  // For "00080101" the alert string is "-" then 8 then six zeros, giving -8000000, and the
  // interval string is "000", giving alertRepeat 0.
  val alertValue = alertString.toInt()
  val intervalString =
    buildString {
      append(responseInterval.toString())
      append(if (finalInterval.toString().length == 2) "" else "0")
      append(finalInterval.toString())
    }
  val alertRepeatValue = intervalString.toInt()

  return LegacyAdvSetting(alertValue, alertRepeatValue)
}

// endregion

// region Database Operations

fun saveAdvSettingInLocal(deviceAdvVO: DeviceAdvVO) {
  Log.i("AdvSetting", "saveAdvSettingsInLocal")
  val existingSettings: Set<DeviceAdvVO> =
    Paper.book().read("Paper_AdvSettingInfoNew", hashSetOf())!!
  val updatedSettings = hashSetOf<DeviceAdvVO>()
  // DeviceAdvVO equality uses deviceId only, so adding the new record first makes the set ignore
  // the stored one for the same device; swapping these two lines would keep the old setting.
  updatedSettings.add(deviceAdvVO)
  updatedSettings.addAll(existingSettings)
  Paper.book().write("Paper_AdvSettingInfoNew", updatedSettings)
}

fun handleDBsOperation(mainInfo: MainInfo) {
  Log.i("AdvSetting", "handleDBsOperation")
  // Nothing happens when syncConfig is null, and advSettings and updateTime below are read from
  // syncConfig.
  mainInfo.syncConfig?.apply {
    val legacyAdv = tracMoToLegacyAdvSetting(TracMoAdvSetting(advSettings))
    // The device type is 2 when appName exactly equals "tracmo" and 4 otherwise.
    TracMoApp.getInstance().dataStore.updateAlert(
      mainInfo.deviceId,
      legacyAdv.alert,
      if (mainInfo.appName == "tracmo") 2 else 4,
    )
    TracMoApp.getInstance().dataStore.updateRepeatAlert(
      mainInfo.deviceId,
      legacyAdv.alertRepeat,
      if (mainInfo.appName == "tracmo") 2 else 4,
    )
    // The synced timestamp is stored, so a later call with the same sync data finds equal times
    // and applies it again instead of pushing.
    saveAdvSettingInLocal(DeviceAdvVO(mainInfo.deviceId, advSettings, updateTime))
  }
}

// endregion

// region API Operations

fun updateAdvSettingWithApi(ctx: Context, id: String, advSetting: String, updateTime: Long) {
  Log.i("AdvSetting", "updateAdvSettingWithApi")
  Log.i("AdvAPI", ctx.toString())
  AdvSettingApiRepository(ctx).handleUpdateAdvSetting(
    SyncConfig(arrayListOf(DeviceAdvVO(id, advSetting, updateTime))),
  )
}

// endregion

// region Sync Strategy Operations

fun updateAdvSettingFromMain(ctx: Context, mainInfo: MainInfo) {
  Log.i("AdvSetting", "updateAdvSettingFromMain")
  val existingSettings: Set<DeviceAdvVO> =
    Paper.book().read("Paper_AdvSettingInfoNew", hashSetOf())!!
  val setting = existingSettings.firstOrNull { it.deviceId == mainInfo.deviceId }
  if (setting == null) {
    handleDBsOperation(mainInfo)
  } else {
    Log.i("AdvSetting", "in")
    // The local copy is not newer than the synced one: apply the synced one
    if (setting.updateTime <= mainInfo.syncConfig.updateTime) {
      Log.i("AdvSetting", "in2")
      handleDBsOperation(mainInfo)
    } else {
      Log.i("AdvSetting", "in3")
      // The local copy is newer, so it is sent to the cloud and the local stores stay unchanged.
      updateAdvSettingWithApi(ctx, setting.deviceId, setting.advSettings, setting.updateTime)
    }
  }
}

fun initSyncNullStrategy(ctx: Context, mainInfo: MainInfo) {
  Log.i("AdvSetting", "initSyncNullStrategy")
  val existingSettings: Set<DeviceAdvVO> =
    Paper.book().read("Paper_AdvSettingInfoNew", hashSetOf())!!
  val setting = existingSettings.firstOrNull { it.deviceId == mainInfo.deviceId }
  if (setting == null) {
    // A null appName throws, and app names other than tracmo and m1 seed nothing.
    when (mainInfo.appName!!.lowercase()) {
      "tracmo" -> {
        // Only modes 0, 11 and 12 get defaults, which differ only in the flag byte; any other mode
        // leaves every store untouched.
        when (mainInfo.deviceMode) {
          0 -> {
            setupDefaultAdvSettings(
              ctx,
              mainInfo.deviceId,
              "00080101",
              System.currentTimeMillis(),
              2,
            )
          }

          11 -> {
            setupDefaultAdvSettings(
              ctx,
              mainInfo.deviceId,
              "03080101",
              System.currentTimeMillis(),
              2,
            )
          }

          12 -> {
            setupDefaultAdvSettings(
              ctx,
              mainInfo.deviceId,
              "29080101",
              System.currentTimeMillis(),
              2,
            )
          }
        }
      }

      "m1" -> {
        setupDefaultAdvSettings(
          ctx,
          mainInfo.deviceId,
          "00080101",
          System.currentTimeMillis(),
          4,
        )
      }
    }
  } else {
    updateAdvSettingWithApi(ctx, setting.deviceId, setting.advSettings, setting.updateTime)
  }
}

fun setupDefaultAdvSettings(
  ctx: Context,
  id: String,
  setting: String,
  updateTime: Long,
  deviceType: Int,
) {
  Log.i("AdvSetting", "setupDefaultAdvSettings")
  // One timestamp is shared by the Paper record and the API call.
  saveAdvSettingInLocal(DeviceAdvVO(id, setting, updateTime))
  val legacyAdv = tracMoToLegacyAdvSetting(TracMoAdvSetting(setting))
  TracMoApp.getInstance().run {
    dataStore.updateAlert(id, legacyAdv.alert, deviceType)
    dataStore.updateRepeatAlert(id, legacyAdv.alertRepeat, deviceType)
  }
  updateAdvSettingWithApi(ctx, id, setting, updateTime)
}

// endregion

// region Other Operations

fun updateAlertInTracMoAdv(id: String) {
  Log.i("AdvSetting", "updateAlertInTracMoAdv")
  // The legacy pair is mirrored into Paper with the current time and no API call, so the next
  // updateAdvSettingFromMain pushes it unless the synced time is as new or newer.
  val alert = TracMoApp.getInstance().dataStore.getAlert(id)
  val alertRepeat = TracMoApp.getInstance().dataStore.getRepeatAlert(id)
  val tracmoAdvData = legacyToTracMoAdvSetting(LegacyAdvSetting(alert, alertRepeat))
  saveAdvSettingInLocal(DeviceAdvVO(id, tracmoAdvData.alertInfo, System.currentTimeMillis()))
  Log.i(
    "AdvConstant",
    Paper.book().read<Any>("Paper_AdvSettingInfoNew").toString(),
  )
}

fun updateSingleDeviceAdvSetting(ctx: Context, id: String, legacyAdvSetting: LegacyAdvSetting) {
  Log.i("AdvSetting", "updateSingleDeviceAdvSetting")
  val tracMoAdvSetting = legacyToTracMoAdvSetting(legacyAdvSetting)
  val advData =
    DeviceAdvVO(id, tracMoAdvSetting.alertInfo, System.currentTimeMillis())
  saveAdvSettingInLocal(advData)
  // Unlike updateAlertInTracMoAdv, this also sends the converted setting to the cloud straight
  // away.
  AdvSettingApiRepository(ctx).handleUpdateAdvSetting(SyncConfig(arrayListOf(advData)))
}

// endregion

/*
 * Helpers for tracker devices: reading the persisted MainInfo list and looking entries up by
 * device id, building message, error, mode-info and per-device action-sheet dialogs, passing
 * firmware versions and user lookups to the cloud service and data store, and building encrypted
 * advertisement packets. Every lookup goes through loadMainInfoList, which reads Paper storage
 * under the app's shared read lock. The dialog helpers need an Activity context for their default
 * actions, and showDeviceOptions needs an AppCompatActivity. Each packet is assembled as plain
 * bytes, checksummed, encrypted with AES-ECB under a fixed key, and then given a clear header.
 */
@file:JvmName("G3UtilsKt")

package com.norterix.tracmo.constant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.Repository.AesEcbCipher
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.activity.AddG3Activity
import com.norterix.tracmo.activity.EditActivity
import com.norterix.tracmo.activity.SelectModeActivity
import com.norterix.tracmo.callback.ResultCallback
import com.norterix.tracmo.constant.MainSequenceStore.loadSequence
import com.norterix.tracmo.cloud.ReportManager
import com.norterix.tracmo.task.FcmTask
import com.norterix.tracmo.ui.ActionSheetDialog
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.util.showUpgradeStartDialog
import com.norterix.tracmo.valueObjects.Firmware
import com.norterix.tracmo.valueObjects.MainInfo
import io.paperdb.Paper
import java.util.ArrayList

/**
 * Scans the stored list in order and returns the first entry whose deviceId equals the argument,
 * or null when none matches.
 */
fun findMainInfo(majorMinorId: String): MainInfo? {
    val list = loadMainInfoList()
    for (i in list) {
        if (i.deviceId == majorMinorId) {
            return i
        }
    }
    return null
}

/**
 * Returns null both when no entry matches and when the matching entry's deviceMode is null.
 */
fun findDeviceMode(deviceId: String): Int? {
    val mainInfo = loadMainInfoList().find { it.deviceId == deviceId } ?: return null
    return mainInfo.deviceMode
}

/**
 * Returns a fresh list on every call, so callers may change it without touching storage.
 */
fun loadMainInfoList(): ArrayList<MainInfo> {
    val mainVoList = ArrayList<MainInfo>()
    try {
        // The lock is taken inside try, so the finally block releases it on both the success path
        // and the error path.
        TracMoApp.stateLock.readLock().lock()
        // If the key is missing, Paper returns the supplied empty list, and the elvis operator
        // covers a null read.
        return Paper.book().read("AllG3MainInfo", mainVoList) ?: mainVoList
    } catch (t: Exception) {
        // Any read failure deletes the stored entry, so a corrupt list is dropped and later reads
        // start from empty.
        Paper.book().delete("AllG3MainInfo")
        return mainVoList
    } finally {
        TracMoApp.stateLock.readLock().unlock()
    }
}

/**
 * A null MAC passes through as null; otherwise the result is BleUuids.deviceName, then "01", then
 * the MAC.
 */
fun prefixDeviceId(macAddr: String?): String? {
    return macAddr?.let { BleUuids.deviceName + "01" + macAddr }
}

/**
 * The default action casts ctx to Activity and finishes it, so callers that keep the default must
 * pass an Activity.
 */
fun showMessageDialog(
    messageId: Int,
    ctx: Context,
    title: String? = null,
    action: () -> Unit = { (ctx as Activity).finish() }
) {
    val messageDialog = MessageDialog(ctx)
    // With no title given, the dialog falls back to the R.string.failed title.
    if (title == null) messageDialog.setTitle(R.string.failed) else messageDialog.setTitle(title)
    messageDialog.setMessage(messageId)
    messageDialog.enableLinkify()
    messageDialog.setCancelable(false)
    // The dialog is dismissed before the action runs, so an action that finishes the Activity does
    // not leave it showing.
    messageDialog.setPositiveButton(R.string.ok) {
        it.dismiss()
        action()
    }
    messageDialog.show()
}

/**
 * Like showMessageDialog, but takes a runtime message string and has a fallback resource for null.
 */
fun showErrorDialog(
    message: String?,
    ctx: Context,
    title: String? = null,
    action: () -> Unit = { (ctx as Activity).finish() }
) {
    val messageDialog = MessageDialog(ctx)
    if (title == null) messageDialog.setTitle(R.string.failed) else messageDialog.setTitle(title)
    // Links are enabled only for the fallback resource text, not for a message supplied by the
    // caller.
    if (message != null) {
        messageDialog.setMessage(message)
    } else {
        messageDialog.setMessage(R.string.caution_c_sr1_fail)
        messageDialog.enableLinkify()
    }
    messageDialog.setCancelable(false)
    messageDialog.setPositiveButton(R.string.ok) {
        it.dismiss()
        action()
    }
    messageDialog.show()
}

/**
 * Only modes 0, 11 and 12 set an icon and a click handler; any other value leaves the ImageView
 * unchanged.
 */
fun setModeIcon(mode: Int, ivModeIcon: ImageView, ctx: Context) {

    when (mode) {
        0 -> {
            ivModeIcon.setImageResource(R.drawable.btn_g3_mode)
            ivModeIcon.setOnClickListener {
                showInfoDialog(
                    ctx,
                    ctx.getString(R.string.ftt_title),
                    ctx.getString(R.string.ftt_detail_description, "Cubitag")
                )
            }
        }
        11 -> {
            ivModeIcon.setImageResource(R.drawable.btn_ams_mode)
            ivModeIcon.setOnClickListener {
                showInfoDialog(
                    ctx,
                    ctx.getString(R.string.ma_title),
                    ctx.getString(R.string.ma_detail_description, "Station", "Cubitag")
                )
            }
        }
        12 -> {
            ivModeIcon.setImageResource(R.drawable.btn_ada_mode)
            ivModeIcon.setOnClickListener {
                showInfoDialog(
                    ctx,
                    ctx.getString(R.string.ada_title),
                    ctx.getString(R.string.ada_detail_description, "Station", "Cubitag")
                )
            }
        }
    }
}

/**
 * A non-cancellable dialog whose only button just dismisses it.
 */
fun showInfoDialog(ctx: Context, title: String, contentStr: String) {
    MessageDialog(ctx)
        .apply {
            setTitle(title)
            setMessage(contentStr)
            enableLinkify()
            setCancelable(false)
            setPositiveButton(R.string.ok) { it.dismiss() }
            show()
        }
}

/**
 * Builds a bottom action sheet whose entries depend on the device state, and runs the chosen
 * action.
 */
fun showDeviceOptions(
    ctx: Context,
    mode: Int,
    colorCode: String,
    isFfMode: Boolean,
    hasFirmwareUpdate: Boolean,
    tracker: TObject,
    isUpgradeToFf: Boolean
) {
    // When isFfMode or isUpgradeToFf is set, the sheet shows Edit, with Upgrade Firmware first if
    // an update exists; otherwise it shows Upgrade to FF and Edit.
    val items: Array<String> = if (isFfMode || isUpgradeToFf) {
        if (hasFirmwareUpdate) {
            arrayOf(ctx.getString(R.string.upgrade_firmware), ctx.getString(R.string.edit))
        } else {
            arrayOf(ctx.getString(R.string.edit))
        }
    } else {
        arrayOf(ctx.getString(R.string.upgrade_to_ff), ctx.getString(R.string.edit))
    }
    val actionSheetDialog = object : ArrayAdapter<String>(
        ctx,
        R.layout.item_list_bs_dialog, R.id.txt_item, items
    ) {
        // Rows are matched by their displayed text, so the firmware-upgrade row is drawn in the
        // primary color and every other row in dark gray.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            if (v.findViewById<TextView>(R.id.txt_item).text == ctx.getString(R.string.upgrade_firmware)) {
                v.findViewById<TextView>(R.id.txt_item).setTextColor(ctx.getColor(R.color.colorPrimary))
            } else {
                v.findViewById<TextView>(R.id.txt_item).setTextColor(ctx.getColor(R.color.gray_dark))
            }
            return v
        }
    }.let {
        ActionSheetDialog().apply {
            setItems(it, object : ActionSheetDialog.ItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // The action is chosen by the row's text rather than its position, because the
                    // item list changes length and order.
                    when (view.findViewById<TextView>(R.id.txt_item).text) {
                        ctx.getString(R.string.g3_change_mode) -> {
                            val intent = Intent(ctx, SelectModeActivity::class.java)
                            if (colorCode.startsWith("g3s_")) {
                                intent.putExtra("IntentProductName", "Leaf")
                            } else {
                                intent.putExtra("IntentProductName", "Cubitag")
                            }
                            intent.putExtra(
                                "G3MajorMinorId",
                                loadSequence(ctx)[mode].key
                            )
                            ctx.startActivity(intent)
                        }
                        ctx.getString((R.string.upgrade_to_ff)) -> {
                            val intent = Intent(ctx, AddG3Activity::class.java)
                            if (colorCode.startsWith("g3s_")) {
                                intent.putExtra("IntentProductName", "Leaf")
                                intent.putExtra("G3Product", "Leaf")
                            } else {
                                intent.putExtra("IntentProductName", "Cubitag")
                                intent.putExtra("G3Product", "Cubitag")
                            }

                            intent.putExtra("G3SelectMode", 3)
                            intent.putExtra("G3UpgradeToFFMode", true)
                            intent.putExtra(
                                "G3MajorMinorId",
                                loadSequence(ctx)[mode].key
                            )
                            ctx.startActivity(intent)
                        }
                        ctx.getString(R.string.upgrade_firmware) -> {
                            val macAdd = tracker.id
                            // Throws NullPointerException if no stored MainInfo matches the
                            // tracker id, or later if the new firmware version is null.
                            val mainVo = findMainInfo(macAdd)?: throw NullPointerException()
                            val currentVer = mainVo.firmware?.version?.replace("", "")
                            val newVer = mainVo.firmware?.newVersion?.replace("", "")
                            val deviceMode = mainVo.deviceMode
                            val deviceId = tracker.id
                            // The upgrade start is reported before the dialog is shown, using the
                            // current and new versions from the stored firmware.
                            ReportManager.reportOadInitiate(deviceId,
                                currentVer, newVer?: throw NullPointerException()
                            )
                            showUpgradeStartDialog(
                                ctx,
                                tracker.id, deviceMode
                            )
                        }
                        ctx.getString(R.string.edit) -> {
                            val intent = Intent(ctx, EditActivity::class.java)
                            // EditActivity receives extra 1 and gets mode as its "position" extra.
                            intent.putExtra("extra", 1)
                            intent.putExtra("position", mode)
                            ctx.startActivity(intent)
                        }
                    }
                    // The sheet is dismissed after every click, including one whose text matches
                    // no branch.
                    this@apply.dismiss()
                }
            })
        }
    }
    // The cast requires ctx to be an AppCompatActivity, since the sheet is shown through its
    // supportFragmentManager.
    actionSheetDialog.show((ctx as AppCompatActivity).supportFragmentManager, actionSheetDialog.tag)
}

/**
 * Joins the colon-separated parts, so "AA:BB:CC" becomes "AABBCC"; a string without colons comes
 * back unchanged.
 */
fun stripColons(macAdd: String): String {
    val sb = StringBuilder()
    for (part in macAdd.split(":")) {
        sb.append(part)
    }
    return sb.toString()
}

/**
 * Starts FcmTask with the returned URL only when the lookup succeeds, ctx is non-null and a URL
 * comes back.
 */
fun registerUploadCallback(ctx: Context?) {
    TracMoApp.getInstance().cloudService.getUserMain(object : ResultCallback {
        override fun onResult(result: Boolean, returnUrl: String?) {
            if (result && ctx != null && returnUrl != null) {
                FcmTask(ctx).execute(returnUrl)
            }
        }
    })
}

/**
 * Sends the version to the cloud service with a null callback, so the result is not observed here.
 */
fun uploadFirmwareVersion(trackerId: String, fwVersion: String, groupId: Long) {
    val cs = TracMoApp.getInstance().cloudService
    cs.updateFirmware(trackerId, fwVersion, groupId, null)
}

/**
 * Stores the version in the local data store only; uploadFirmwareVersion is the cloud counterpart.
 */
fun saveFirmwareVersion(trackerId: String, fwVersion: String, groupId: Long) {
    val ds = TracMoApp.getInstance().dataStore
    ds.updateFirmware(trackerId, fwVersion, groupId)
}

fun getFirmware(trackerId: String): Firmware? {
    val ds = TracMoApp.getInstance().dataStore
    return ds.getFirmware(trackerId)
}

// Both packets take the security request's layout, key and prefix (AudioConstants' class comment):
// "TM" 06 command token(2) payload(4) id(4), one byte 00 in place of the LED brightness, the
// checksum: 16 bytes. The unassign packet is an assign (07) of 00 that keeps the transmit power.
// The blank parts got these values as a convention that the stand-in tracker shares.
fun buildAdvPacket(deviceId: String, wakeIv: String?, beaconIv: String?): ByteArray {
    val magic = AudioConstants.SR_MAGIC.toByteArray(Charsets.UTF_8)
    val reserved = HexString.hexToBytes("06")
    val mode = HexString.hexToBytes(wakeIv)
    val customSeq = HexString.hexToBytes("0000")
    val bIV = HexString.hexToBytes(beaconIv ?: "")
    val uId = HexString.hexToBytes(deviceId)
    val zeros = HexString.hexToBytes("00")
    // The checksum covers every byte before it, magic included, and is appended as the final plain
    // byte.
    val noChecksum = magic.plus(reserved).plus(mode).plus(customSeq).plus(bIV).plus(uId).plus(zeros)
    val withChecksum = magic.plus(reserved).plus(mode).plus(customSeq).plus(bIV).plus(uId).plus(zeros).plus(
        checksum(noChecksum)
    )
    // Only the magic-to-checksum body is encrypted; SR_HEADER is prepended afterwards in the
    // clear.
    val encrypted = AesEcbCipher.encrypt(withChecksum, AudioConstants.SR_KEY)
    return AudioConstants.SR_HEADER.plus(encrypted)
}

fun buildEncryptedPacket(deviceId: String): ByteArray {
    val magic = AudioConstants.SR_MAGIC.toByteArray(Charsets.UTF_8)
    val reserved = HexString.hexToBytes("06")
    val configData = HexString.hexToBytes("07")
    val customSequence = HexString.hexToBytes("0000")
    // Fixed bytes replace the wake and beacon values, so the packet depends only on deviceId; with
    // a fixed key and ECB, the same id always yields the same bytes.
    val beaconData = HexString.hexToBytes("00000000")
    val uId = HexString.hexToBytes(deviceId)
    val zeros = HexString.hexToBytes("00")
    val noChecksum = magic.plus(reserved).plus(configData).plus(customSequence).plus(beaconData).plus(uId).plus(zeros)
    val withChecksum = magic.plus(reserved).plus(configData).plus(customSequence).plus(beaconData).plus(uId).plus(zeros)
        .plus(checksum(noChecksum))
    val encrypted = AesEcbCipher.encrypt(withChecksum, AudioConstants.SR_KEY)
    return AudioConstants.SR_HEADER.plus(encrypted)
}

// One-byte checksum: the low byte of the sum of all bytes.
private fun checksum(bytes: ByteArray): ByteArray {
    var sum = 0
    for (b in bytes) {
        // Kotlin bytes are signed, but the final mask still yields the right low byte: 0x80 and
        // 0x90 add up to -128 + -112 = -240, and -240 and 0xff is 0x10, the low byte of 0x110.
        sum += b
    }
    return byteArrayOf((sum and 0xff).toByte())
}

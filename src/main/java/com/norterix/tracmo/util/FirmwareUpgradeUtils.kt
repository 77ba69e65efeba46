/*
 * Decides when to offer a firmware upgrade and launches FwUpgradeActivity. A tracker counts as
 * outdated when the stored newVersion is non-null and differs from version once NUL characters are
 * stripped from both. The automatic prompt for a tracker is throttled to once per 24 hours. To do
 * this, each show is recorded as a JSON list of FwUpgradeShowTimeVO under "UpgradeShowTime" in the
 * "Firmware" preferences. A check started by the API skips that throttle. It also shows an
 * "already updated" dialog when no upgrade is needed.
 */
@file:JvmName("FirmwareUpgradeUtils")

package com.norterix.tracmo.util

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.R
import com.norterix.tracmo.Object.TObject
import com.norterix.tracmo.activity.FwUpgradeActivity
import com.norterix.tracmo.bluetooth.TracMo
import com.norterix.tracmo.cloud.ReportManager
import com.norterix.tracmo.constant.SyncSingleConfig
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.ui.MessageDialog.NegativeClickListener
import com.norterix.tracmo.ui.MessageDialog.PositiveClickListener
import com.norterix.tracmo.valueObjects.FwDetailVO
import com.norterix.tracmo.valueObjects.LastLocationInfo
import com.norterix.tracmo.valueObjects.MainBatteryVO
import com.norterix.tracmo.valueObjects.MainInfo
import com.norterix.tracmo.valueObjects.ReasonDataVO
import com.norterix.tracmo.valueObjects.ShareInfo

fun checkFirmwareUpgrade(tracMo: TracMo, mContext: Context) {
    checkFirmwareUpgrade(tracMo, mContext, false)
}

/**
 * byAPI marks a check the user asked for. It bypasses the 24-hour throttle and reports "already
 * updated"; the automatic check stays silent in that case.
 */
fun checkFirmwareUpgrade(tracMo: TracMo, mContext: Context, byAPI: Boolean) {
    val mainInfo = findMainInfo(tracMo.major_minor)
    val version = mainInfo?.firmware?.version?.replace("\u0000", "")
    val newVersion = mainInfo?.firmware?.newVersion?.replace("\u0000", "")
    val isNeedUpgrade = newVersion != null && version != newVersion
    val deviceMode = mainInfo?.deviceMode
    if (isNeedUpgrade) {
        // 24*60*60*1000 is 86,400,000 ms. A tracker last prompted at time T is prompted again only
        // once now − T exceeds that. A tracker that was never prompted reads 0, so it passes at
        // once.
        if (byAPI || System.currentTimeMillis() - getUpgradeShowTime(
                mContext,
                tracMo.major_minor
            ) > (24 * 60 * 60 * 1000)
        ) {
            val dialog = MessageDialog(mContext)
            if (byAPI) dialog.setTitle(R.string.check_update)
            else dialog.setTitle(R.string.caution_t_fw_upgrade)

            dialog.setMessage(
                String.format(
                    mContext.getString(R.string.caution_c_fw_upgrade),
                    newVersion
                )
            )
            dialog.setPositiveButton(R.string.ok, object : PositiveClickListener {
                override fun onPositiveClick(msgDialog: MessageDialog) {
                    msgDialog.dismiss()
                    ReportManager.reportOadInitiate(
                        tracMo.major_minor,
                        version,
                        newVersion
                    )
                    val intent = Intent(mContext, FwUpgradeActivity::class.java)
                    intent.putExtra("tracMoInfo", tracMo.major_minor)
                    intent.putExtra("G3SelectMode", deviceMode)
                    mContext.startActivity(intent)
                }
            })
            dialog.setNegativeButton(R.string.later, DismissOnClickListener)
            dialog.show()
            // The time is saved as soon as the dialog is shown, whichever button is pressed later.
            // Choosing "later" therefore still suppresses the prompt for 24 hours, and an API
            // check restarts that window.
            saveUpgradeShowTime(
                mContext,
                FwUpgradeShowTimeVO(tracMo.major_minor, System.currentTimeMillis())
            )
        }

    } else if (!isNeedUpgrade && byAPI) {
        // Reached only for an API check with no upgrade pending.
        val dialog = MessageDialog(mContext)
        dialog.setTitle(R.string.check_update)
        dialog.setMessage(R.string.fw_already_updated)
        dialog.setNegativeButton(R.string.ok, DismissAlreadyUpdatedListener)
        dialog.show()
    }
}

private object DismissOnClickListener : NegativeClickListener {
    override fun onNegativeClick(msgDialog: MessageDialog) {
        msgDialog.dismiss()
    }
}

private object DismissAlreadyUpdatedListener : NegativeClickListener {
    override fun onNegativeClick(msgDialog: MessageDialog) {
        msgDialog.dismiss()
    }
}

/**
 * Asks the user to confirm before starting an upgrade. The caller supplies the tracker id and
 * device mode, so the stored versions and the show-time record are not involved.
 */
fun showUpgradeStartDialog(
    ctx: Context,
    trackerId: String,
    deviceMode: Int
) {
    val dialog = MessageDialog(ctx)
    dialog.setTitle(R.string.caution_t_fw_upgrade)
    dialog.setMessage(R.string.caution_c_fw_start_upgrade)
    dialog.setPositiveButton(R.string.ok, object : PositiveClickListener {
        override fun onPositiveClick(msgDialog: MessageDialog) {
            msgDialog.dismiss()

            val intent = Intent(ctx, FwUpgradeActivity::class.java)
            intent.putExtra("tracMoInfo", trackerId)
            intent.putExtra("G3SelectMode", deviceMode)
            ctx.startActivity(intent)
        }
    })
    dialog.setNegativeButton(R.string.later, DismissStartUpgradeListener)
    dialog.show()
}

private object DismissStartUpgradeListener : NegativeClickListener {
    override fun onNegativeClick(msgDialog: MessageDialog) {
        msgDialog.dismiss()
    }
}

/**
 * Uses the same stripped-version comparison as checkFirmwareUpgrade, but looks up MainInfo by
 * tracker.id.
 */
fun hasFirmwareUpdate(tracker: TObject): Boolean {
    val mainInfo = findMainInfo(tracker.id)
    val version = mainInfo?.firmware?.version?.replace("\u0000", "")
    val newVersion = mainInfo?.firmware?.newVersion?.replace("\u0000", "")
    return newVersion != null && version != newVersion
}

/**
 * Returns an empty list when nothing is stored. Otherwise it returns the Gson-parsed list.
 */
fun loadUpgradeShowTimes(ctx: Context): List<FwUpgradeShowTimeVO> {
    val prefs = ctx.getSharedPreferences("Firmware", Context.MODE_PRIVATE)
    if (prefs != null) {
        val type = object : TypeToken<List<FwUpgradeShowTimeVO>>() {}.type
        val json = prefs.getString("UpgradeShowTime", null)
        return if (json == null) ArrayList() else Gson().fromJson<List<FwUpgradeShowTimeVO>>(
            json,
            type
        ) as List<FwUpgradeShowTimeVO>
    }
    return ArrayList()
}

fun getUpgradeShowTime(ctx: Context, trackerId: String): Long {
    // find returns the first entry with a matching id in stored order. The result is 0 when there
    // is none.
    val foundVO = loadUpgradeShowTimes(ctx).find { it.id == trackerId }
    return foundVO?.timestamp ?: 0
}

fun saveUpgradeShowTime(ctx: Context, fwUpgradeShowTimeVO: FwUpgradeShowTimeVO) {
    val prefs = ctx.getSharedPreferences("Firmware", Context.MODE_PRIVATE)
    val editor = prefs.edit()

    // The new entry goes into the set before the stored entries. HashSet.add keeps the first of
    // any equal elements, so the new entry wins over an equal stored one. Whether two entries for
    // the same id count as equal depends on FwUpgradeShowTimeVO's equals.
    val set = java.util.HashSet<FwUpgradeShowTimeVO>()
    set.add(fwUpgradeShowTimeVO)
    loadUpgradeShowTimes(ctx).forEach {
        set.add(it)
    }

    val json = Gson().toJson(set)
    editor.putString("UpgradeShowTime", json)
    // commit writes synchronously, so the next loadUpgradeShowTimes call sees this entry.
    editor.commit()
}

/**
 * Sets NewAddDeviceTag and passes no tracMoInfo, so FwUpgradeActivity receives no tracker id from
 * this path.
 */
fun openUpgradeForNewDevice(ctx: Context, deviceMode: Int) {
    ctx.startActivity(Intent(ctx, FwUpgradeActivity::class.java).apply {
        putExtra("NewAddDeviceTag", true)
        putExtra("G3SelectMode", deviceMode)
    })
}

/**
 * Builds a MainInfo from the four given values. Every other argument is an empty string, -1, false
 * or null.
 */
fun createMainInfo(colorCode: String, name: String, deviceId: String, fwVersion: String): MainInfo {
    return MainInfo(
        "", "", "",
        LastLocationInfo("", "", -1, -1, "", ReasonDataVO(), -1),
        deviceId,
        name,
        ShareInfo("",false),
        MainBatteryVO(-1, -1),
        SyncSingleConfig("", -1),
        -1,
        colorCode,
        FwDetailVO(fwVersion, -1, null, null),
        -1,
        "", "", "");
}

/*
 * Shows a Station's stored details and offers two actions: emailing a problem report and checking
 * for, then starting, a firmware update. The Station record arrives as JSON in the launching
 * intent and is parsed once into deviceInfo, which the fields, report and update flow all read.
 * The update flow is a chain of callbacks: the check button shows a progress dialog and asks the
 * cloud service for the current version. A differing version opens a confirmation dialog, and
 * confirming sends an "ota" control message. Each stage receives the activity and the progress
 * dialog so that it can dismiss the dialog when its result arrives.
 */
package com.norterix.tracmo.Station.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.callback.ResultCallback
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog
import com.norterix.tracmo.util.TracMoUtils
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class StationInfoActivity : LocaleBaseActivity() {
    private val TAG = StationInfoActivity::class.java.simpleName
    private val btCheckUpdate by lazy { findViewById<Button>(ViewIds.btCheckUpdate) }
    private val btnReport by lazy { findViewById<Button>(ViewIds.btnReport) }
    private val infoActivation by lazy { findViewById<EditText>(ViewIds.infoActivation) }
    private val infoFirmware by lazy { findViewById<EditText>(ViewIds.infoFirmware) }
    private val infoSerial by lazy { findViewById<EditText>(ViewIds.infoSerial) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }

    /**
     * Parsed on first access from the StationKeys.t4Info extra, then reused. The info fields, the
     * report text and every update callback see the same T4Info instance.
     */
    private val deviceInfo by lazy {
        Gson()
                .fromJson(intent.getStringExtra(StationKeys.t4Info), T4Info::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_info)
        // setContentView must run before these helpers, because their first use of the lazy views
        // calls findViewById. Before the layout is set, those lookups return null.
        setupToolbar()
        fillInfoFields()
        bindButtons()
    }

    private fun fillInfoFields() {
        // A null or blank MAC address leaves the field with whatever the layout supplies.
        if (!deviceInfo.macAddress.isNullOrBlank()) {
            infoSerial.text = SpannableStringBuilder(deviceInfo.macAddress)
        }
        // bindTime is multiplied by 1000, so it is treated as seconds and turned into
        // milliseconds. For example, 90 becomes 90000 ms, which is 1970/01/01 00:01 UTC. The
        // result is rendered in the device's default time zone and locale.
        infoActivation.text = SpannableStringBuilder(SimpleDateFormat("yyyy/MM/dd HH:mm")
                .format(deviceInfo.bindTime * 1000))
        if (!deviceInfo.firmwareVersion.isNullOrBlank())
            infoFirmware.text = SpannableStringBuilder(deviceInfo.firmwareVersion)
    }

    private fun bindButtons() {
        btCheckUpdate.setOnClickListener(CheckUpdateClickListener(this))
        // The report body is built one line at a time. The serial and firmware lines are left out
        // when blank, and a "---" line closes the block, leaving room for the user's own text.
        btnReport.setOnClickListener { view ->
            val sb = StringBuilder()
            sb.append("Phone model: " + TracMoUtils.getDeviceName() + "\n")
            sb.append("Account: " +
                    getSharedPreferences("TCLOUD_SP", MODE_PRIVATE).getString("email", "") + "\n")
            sb.append("OS version: Android " + Build.VERSION.RELEASE + "\n")
            sb.append("App version: " + resources.getString(R.string.app_name) + " 2.6.3(108)\n")
            if (!deviceInfo.macAddress.isNullOrBlank()) sb.append("Serial number: " + deviceInfo.macAddress + "\n")
            if (!deviceInfo.firmwareVersion.isNullOrBlank()) sb.append("Firmware version: " + deviceInfo.firmwareVersion + "\n")
            sb.append("---\n")

            // A plain-text ACTION_SEND wrapped in a chooser lets the user pick the sending app.
            // EXTRA_EMAIL is passed as an array because recipients are a list.
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.info_email)))
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.info_email_subject))
            sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
            startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.info_report_problem)))
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The title is hidden, and the toolbar's navigation icon behaves like the back key.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * This is a nested class, not an inner one, so it holds the activity explicitly and reaches
     * deviceInfo through apply on that reference.
     */
    private class CheckUpdateClickListener(private val activity: StationInfoActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // progressRef starts as null and is replaced by the dialog that showProgress returns.
            // That dialog is handed to the callback, which dismisses it when the answer comes
            // back.
            var progressRef: WaitingDialog? = null
            activity.apply {
                progressRef = UiUtils.showProgress(progressRef, this)
                TracMoApp.getInstance().cloudService.checkFirmwareVersion(deviceInfo.T4_ID,
                        deviceInfo.firmwareVersion, "t4", UpdateCheckCallback(this, progressRef))
            }
        }


        class UpdateCheckCallback(private val activity: StationInfoActivity, private val progressRef: WaitingDialog?) : ResultCallback {
            override fun onResult(success: Boolean?, data: String?) {
                // success!! throws if a null flag is passed. On success, a version equal to the
                // installed one means already up to date, and a different non-null one offers the
                // upgrade. Null data only dismisses the progress dialog.
                if (success!!) {
                    activity.apply {
                        UiUtils.dismissProgress(progressRef, this)
                        if (data == deviceInfo.firmwareVersion) {
                            UiUtils.showMessage(this, getString(R.string.check_update), getString(R.string.fw_already_updated))
                        } else if (data != null) {
                            MessageDialog(this).apply {
                                setTitle(R.string.check_update)
                                setMessage(String.format(getString(R.string.caution_c_fw_start_upgrade_t4), "Station"))
                                setPositiveButton(R.string.ok, StartUpgradeListener(activity, progressRef))
                                setNegativeButton(R.string.later, LaterButtonListener)
                                show()
                            }
                        }
                    }
                } else {
                    // On failure, data is shown as the message text, with no title.
                    activity.apply {
                        UiUtils.dismissProgress(progressRef, this)
                        UiUtils.showMessage(this, null, data)
                    }
                }
            }

            /**
             * A stateless singleton, so one instance serves every dialog.
             */
            object LaterButtonListener : MessageDialog.NegativeClickListener {
                override fun onNegativeClick(dialog: MessageDialog) {
                    dialog.dismiss()
                }
            }

            /**
             * progressRef is a var because confirming replaces it with a new progress dialog. The
             * previous one was already dismissed in UpdateCheckCallback.
             */
            class StartUpgradeListener(private val activity: StationInfoActivity, var progressRef: WaitingDialog?)
                : MessageDialog.PositiveClickListener {
                override fun onPositiveClick(dialog: MessageDialog) {
                    activity.apply {
                        dialog.dismiss()
                        progressRef = UiUtils.showProgress(progressRef, this)
                        // Sends the single command {"cmd":"ota"} inside a JSON array, the form
                        // sendControlMessage takes.
                        val json = JSONObject()
                        json.put("cmd", "ota")
                        val jsonArray = JSONArray()
                        jsonArray.put(json)
                        TracMoApp.getInstance().cloudService.sendControlMessage(deviceInfo.T4_ID, jsonArray,
                                OtaResultCallback(this, progressRef))
                    }
                }


                /**
                 * This is the last stage. Success only dismisses the progress dialog, and failure
                 * shows data as an untitled message.
                 */
                class OtaResultCallback(private val activity: StationInfoActivity, private val progressRef: WaitingDialog?) : ResultCallback {
                    override fun onResult(success: Boolean?, data: String?) {
                        activity.apply {
                            UiUtils.dismissProgress(progressRef, this)
                            if (!success!!) UiUtils.showMessage(this, null, data)
                        }
                    }
                }
            }
        }
    }
}

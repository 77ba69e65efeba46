/*
 * Shows details for one tracker chosen by the "extra_id" intent extra: its address or stored extra
 * value, activation time, firmware version and battery level. In onCreate the toolbar and buttons
 * are wired up, and then loadDeviceInfo fills the fields. It either reads the firmware revision
 * and battery characteristics over a live BLE connection through readDeviceCharacteristics, or
 * falls back to the stored main info and the battery cache. Read results are saved locally, and
 * the battery level is also uploaded. Holder and Packet EventBus events trigger new reads, with
 * needsRefresh carrying a pending request from a Holder to a later Packet. Subscriptions live in
 * compositeDisposable until onDestroy.
 */
package com.norterix.tracmo.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.airbnb.lottie.LottieAnimationView
import com.norterix.tracmo.Object.ConfigEntry
import com.norterix.tracmo.R
import com.norterix.tracmo.Repository.BatteryApiRepository
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.bluetooth.TracManager
import com.norterix.tracmo.bluetooth.TracMo
import com.norterix.tracmo.cloud.ReportManager
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.constant.saveFirmwareVersion
import com.norterix.tracmo.event.Holder
import com.norterix.tracmo.event.Packet
import com.norterix.tracmo.util.checkFirmwareUpgrade
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.BatteryVO
import com.norterix.tracmo.valueObjects.DeviceBatteryVO
import de.greenrobot.event.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date

class G3InfoActivity : LocaleBaseActivity() {

    /**
     * Lazily resolves to the class's simple name, used as the log tag.
     */
    private val TAG by lazy { G3InfoActivity::class.java.simpleName }
    /**
     * Set when a Holder event arrives without a live connection; a later Packet of size 1 then
     * runs the read and clears it.
     */
    private var needsRefresh = false

    /**
     * Nullable; deviceMain, deviceType and the firmware save use !! on it, so the activity must be
     * started with this extra.
     */
    private val deviceId by lazy { intent.getStringExtra("extra_id") }
    private val deviceMain by lazy { findMainInfo(deviceId!!) }
    // 2 for an 8-character id without ':', otherwise 4
    private val deviceType by lazy {
        // For example "12345678" gives 2, while a colon-separated id or any other length gives 4.
        if (deviceId!!.length == 8 && !deviceId!!.contains(":")) 2 else 4
    }
    /**
     * Prefers the instance TracManager already tracks; the fallback is built from the stored MAC,
     * and its connObservable may be null, which decides the branch in loadDeviceInfo.
     */
    private val tracMo by lazy {
        TracManager.getInstance().findByMajorMinor(deviceId)
            ?: TracMo(TracMoApp.getInstance().dataStore.getTrackerMac(deviceId), deviceId)
    }
    /**
     * Stored config entry whose extra field is shown in etInfo1 for devices that are not type 2.
     */
    private val m1 by lazy { TracMoApp.getInstance().dataStore.queryM1(ConfigEntry(), deviceId) }
    /**
     * Holds the BLE read subscriptions so onDestroy can cancel any that are still pending.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * View lookups are lazy, so none may be touched before setContentView runs in onCreate.
     */
    private val btCheckUpdate by lazy { findViewById<Button>(ViewIds.btCheckUpdate) }
    private val btnReportProblem by lazy { findViewById<Button>(ViewIds.btnReportProblem) }
    private val etInfo1 by lazy { findViewById<EditText>(ViewIds.etInfo1) }
    private val etInfo2 by lazy { findViewById<EditText>(ViewIds.etInfo2) }
    private val etInfo3 by lazy { findViewById<EditText>(ViewIds.etInfo3) }
    private val etInfo4 by lazy { findViewById<EditText>(ViewIds.etInfo4) }
    private val ivBattery by lazy { findViewById<ImageView>(ViewIds.ivBattery) }
    private val lottieAni by lazy { findViewById<LottieAnimationView>(ViewIds.lottieAni) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val tvInfo3 by lazy { findViewById<TextView>(ViewIds.tvInfo3) }
    private val tvInfo4 by lazy { findViewById<TextView>(ViewIds.tvInfo4) }

    /**
     * Ranges: up to 25 is low, 26–50 half, 51–75 plenty, and anything above 75 full. For example,
     * 60 shows battery_enough and 90 shows battery_full; a negative value falls into the low
     * branch.
     */
    private fun updateBatteryView(capacity: Int) {
        when {
            capacity <= 25 -> {
                etInfo4.text = SpannableStringBuilder(getString(R.string.low_battery))
                ivBattery.setImageResource(R.drawable.battery_less)
            }
            capacity in 26..50 -> {
                etInfo4.text = SpannableStringBuilder(getString(R.string.half_battery))
                ivBattery.setImageResource(R.drawable.battery_few)
            }
            capacity in 51..75 -> {
                etInfo4.text = SpannableStringBuilder(getString(R.string.plenty_battery))
                ivBattery.setImageResource(R.drawable.battery_enough)
            }
            else -> {
                etInfo4.text = SpannableStringBuilder(getString(R.string.full_battery))
                ivBattery.setImageResource(R.drawable.battery_full)
            }
        }
    }

    /**
     * Captures capacity when bound, but the time in the dialog is the moment of the click, not the
     * moment the level was read.
     */
    private class BatteryClickListener(private val capacity: Int) : View.OnClickListener {
        override fun onClick(view: View?) {
            val context = view?.context ?: return
            val ts = System.currentTimeMillis()
            val sdf = SimpleDateFormat("MM-dd HH:mm")
            var date = Date(ts)
            val dateStr = sdf.format(date)
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.battery_level_text, capacity, dateStr))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

    }

    /**
     * Each call replaces the previous listener, so the dialog always reports the most recently
     * bound capacity.
     */
    private fun bindBatteryClick(capacity: Int) {
        etInfo4.setOnClickListener(BatteryClickListener(capacity))
    }

    /**
     * Writes the level to the local store under major_minor, then uploads the same value through
     * BatteryApiRepository.
     */
    private fun pushBatteryLevel(capacity: Int) {
        TracMoApp.getInstance().dataStore.updateBattery(tracMo.major_minor, capacity, 0)
        val repository = BatteryApiRepository(this)
        val batteryVO = BatteryVO(tracMo.major_minor, capacity)
        repository.uploadBatteryInfo(DeviceBatteryVO(batteryVO))
    }

    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupButtons() {
        // Starts the asynchronous cloud report and, without waiting for its callback, opens an
        // email chooser with a prefilled description.
        btnReportProblem.setOnClickListener {

            ReportManager.sendReport(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        TracMoUtils.logInfo(TAG, "OK")
                    } else {
                        // The error body is parsed as JSON to log its "message"; a missing body or
                        // bad JSON throws inside the try and is only logged.
                        try {
                            val responseBody = response.errorBody()!!
                            val obj = JSONObject(responseBody.string())
                            TracMoUtils.logVerbose(TAG,"code: "+response.code()+" /message: "+obj.getString("message"))
                        } catch (e: Exception) {
                            TracMoUtils.logInfo(TAG,e.toString())
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    TracMoUtils.logVerbose(TAG,"onFailure")
                }

            })
            val stringBuilder = StringBuilder()
            stringBuilder.append("Phone model: " + TracMoUtils.getDeviceName() + "\n")
            stringBuilder.append("Account: " + getSharedPreferences("TCLOUD_SP", 0).getString("email", "") + "\n")
            stringBuilder.append("OS version: Android " + Build.VERSION.RELEASE + "\n")
            stringBuilder.append("App version: " + resources.getString(R.string.app_name) + " 2.6.3(108)\n")
            // Serial and firmware come from whatever the fields currently show, so they are blank
            // if the BLE read has not finished yet.
            if (deviceType == 2) {
                stringBuilder.append("Serial number: " + etInfo1.text.toString() + "\n")
                stringBuilder.append("Firmware version: " + etInfo3.text.toString() + "\n")
            }
            stringBuilder.append("---\n")

            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.info_email)))
                putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.info_email_subject))
                putExtra(Intent.EXTRA_TEXT, stringBuilder.toString())
            }
            startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.info_report_problem)))

        }
        btCheckUpdate.setOnClickListener {

            checkFirmwareUpgrade(tracMo, this, true)
        }
    }

    private fun loadDeviceInfo() {
        // Type 2 shows the Bluetooth address; other types show the stored config extra.
        if(deviceType == 2) {
            if (tracMo != null)
                etInfo1.text = SpannableStringBuilder(tracMo.getBdAddress())
        }else{
            etInfo1.text = SpannableStringBuilder(m1.extra)
        }
        val lastTs = TracMoApp.getInstance().dataStore.getActivatedAt(deviceId, deviceType)
        // A stored activation time of 0 means none was recorded, so the "now" text is shown
        // instead of a formatted date.
        if(lastTs == 0L)
            etInfo2.text = SpannableStringBuilder(getString(R.string.now))
        else
            etInfo2.text = SpannableStringBuilder(TracMoUtils.formatDateTime(lastTs))
        // A connected type-2 tracker (status 1 with a connection observable) is read directly;
        // otherwise cloud main info is used only when its deviceId is 8 characters long. If
        // neither holds, the battery and firmware views are left untouched.
        when {
            tracMo != null && deviceType == 2 && tracMo.status == 1 && tracMo.connObservable != null -> {
                    readDeviceCharacteristics()
            }
            deviceMain != null && deviceMain!!.deviceId.length == 8 -> {
                    // Cloud battery info wins; otherwise the local cache is used, where a negative
                    // value means nothing stored and the battery views stay as they are.
                    if (deviceMain!!.deviceBatteryInfo != null) {
                        val capacity = deviceMain!!.deviceBatteryInfo.capacity
                        updateBatteryView(capacity)
                        tvInfo4.visibility = View.VISIBLE
                        etInfo4.visibility = View.VISIBLE
                        ivBattery.visibility = View.VISIBLE
                        bindBatteryClick(capacity)
                    }else{
                        val capacity = TracMoApp.getInstance().dataStore.getBattery(deviceId)
                        if (capacity >= 0) {
                            updateBatteryView(capacity)
                            tvInfo4.visibility = View.VISIBLE
                            etInfo4.visibility = View.VISIBLE
                            ivBattery.visibility = View.VISIBLE
                            bindBatteryClick(capacity)
                        }
                    }
                    // A cloud firmware version is shown and saved with the current time as its
                    // timestamp.
                    if(deviceMain!!.firmware != null && deviceMain!!.firmware.version!= null) {
                        val version = deviceMain!!.firmware.version.toString()

                        etInfo3.text = SpannableStringBuilder(version)
                        saveFirmwareVersion(deviceId!!, version, System.currentTimeMillis())
                        tvInfo3.visibility = View.VISIBLE
                        etInfo3.visibility = View.VISIBLE
                        btCheckUpdate.visibility = View.VISIBLE
                    }


            }
        }
    }

    /**
     * Loading runs before EventBus registration, so an initial BLE read may already be in flight
     * when events start arriving.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_g3_info)
        setupToolbar()
        setupButtons()
        loadDeviceInfo()

        EventBus.getDefault().register(this)

    }

    /**
     * Disposing stops pending reads from updating views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so the UI and
     * needsRefresh are touched from one thread.
     */
    fun onEventMainThread(holder : Holder?) {
        if (holder == null) return
        TracMoUtils.logDebug(TAG, "on GetMainFromCloud")
        if (tracMo != null && deviceType == 2 && tracMo.status == 1 && tracMo.connObservable != null) {
                readDeviceCharacteristics(false)
                needsRefresh = false
        }else{
            needsRefresh = true
        }

    }

    /**
     * The spinner shows until the read succeeds or fails; force only controls the
     * version-comparison step after the read.
     */
    fun readDeviceCharacteristics(force:Boolean = true) {
        lottieAni.visibility = View.VISIBLE

            // zip pairs one revision read with one battery read per connection emission, and
            // take(1) stops after the first pair. it[0] holds the revision bytes and it[1] the
            // battery bytes.
            val disposable = Observable.zip(
                    tracMo.connObservable!!.flatMapSingle(ReadFirstCharacteristicFunction),
                    tracMo.connObservable!!.flatMapSingle(ReadSecondCharacteristicFunction),
                    BiFunction<ByteArray, ByteArray, ArrayList<ByteArray>> { first, second -> arrayListOf(first, second) }
            )
                    .take(1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i(TAG, String(it[0]))
                        Log.i(TAG, it[1][0].toString())
                        // The revision string ends in a NUL byte, which is not part of the version.
                        val version = String(it[0]).replace("\u0000", "")
                        etInfo3.text = SpannableStringBuilder(version)
                        saveFirmwareVersion(deviceId!!, version, System.currentTimeMillis())
                        // NUL characters are stripped from the stored version before comparing.
                        val localInfoFileVersion = findMainInfo(deviceId!!)?.firmware?.version?.replace("\u0000","")
                        if(force && localInfoFileVersion!=version) {
                            Handler().postDelayed({ }, 5000L)
                        }
                        // Only the first byte of the battery characteristic is used as the
                        // capacity, converted from Byte to Int.
                        val capacity = it[1][0]
                        updateBatteryView(capacity.toInt())
                        // Every successful read both caches the level locally and sends it to the
                        // server.
                        pushBatteryLevel(capacity.toInt())
                        tvInfo3.visibility = View.VISIBLE
                        etInfo3.visibility = View.VISIBLE
                        btCheckUpdate.visibility = View.VISIBLE
                        tvInfo4.visibility = View.VISIBLE
                        etInfo4.visibility = View.VISIBLE
                        ivBattery.visibility = View.VISIBLE
                        bindBatteryClick(capacity.toInt())
                        lottieAni.cancelAnimation()
                        lottieAni.visibility = View.GONE
                    }, { throwable ->
                        Log.e(TAG, "Failed to read device characteristics", throwable)
                        lottieAni.cancelAnimation()
                        lottieAni.visibility = View.GONE
                    })

            compositeDisposable.add(disposable)

    }

    /**
     * Only Packets of size 1 matter, and they trigger a read only when a Holder event was deferred
     * earlier.
     */
    fun onEventMainThread(packetEvent:Packet?){
        if (packetEvent == null) return
        TracMoUtils.logDebug(TAG,"on BtEvent"+packetEvent.size)
        if(packetEvent.size == 1 ) {
            if (needsRefresh) {
                readDeviceCharacteristics(false)
                needsRefresh = false
            }
        }
    }
}

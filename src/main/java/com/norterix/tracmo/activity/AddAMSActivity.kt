/*
 * Runs the screen that adds a device, or re-binds one already known, over Bluetooth, and sends the
 * user on once the server accepts the binding. onCreate starts a scan or connect through
 * G3BLERepository and registers a receiver for six app broadcasts. Each broadcast moves the flow
 * one step: a MAC is found, a bind check comes back, a security request and a command are sent,
 * firmware is checked against the server, an assign value is confirmed, the final binding is sent,
 * and its result picks the next screen. Earlier steps set the lateinit fields g3MacAddress,
 * g3DeviceName and bindResponse, and later steps read them, so the broadcasts must arrive in that
 * order. Errors from the repository and from this screen are merged into one stream and shown as
 * dialogs, and two 60-second timers guard the stages.
 */
package com.norterix.tracmo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norterix.tracmo.BrandKeys
import com.norterix.tracmo.FcmListenerService
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Repository.FwApiRepository
import com.norterix.tracmo.Repository.G3ApiRepository
import com.norterix.tracmo.Repository.G3BLERepository
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.bluetooth.TracManager
import com.norterix.tracmo.bluetooth.TracService
import com.norterix.tracmo.constant.MainSequenceStore
import com.norterix.tracmo.constant.registerUploadCallback
import com.norterix.tracmo.constant.saveFirmwareVersion
import com.norterix.tracmo.constant.showErrorDialog
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.events.ResponseEvent
import com.norterix.tracmo.ui.HelpBottomSheet
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.util.initLottieAni
import com.norterix.tracmo.util.lottieFinalRound
import com.norterix.tracmo.util.lottieNextPercent
import com.norterix.tracmo.util.openUpgradeForNewDevice
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.FwDetailVO
import com.norterix.tracmo.valueObjects.G3BindVO
import com.norterix.tracmo.valueObjects.G3Exceptions
import com.norterix.tracmo.valueObjects.G3OtaBody
import com.norterix.tracmo.valueObjects.MainUiVO
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

class AddAMSActivity : LocaleBaseActivity() {

    private val TAG = AddAMSActivity::class.java.simpleName
    /**
     * Product label from the launching intent; it picks the animation asset, fills the hint texts,
     * and chooses the help sheet and upgrade colour code.
     */
    private val productName: String? by lazy { intent.getStringExtra("AMSProduct") }
    /**
     * Mode passed to every G3BindVO and used to choose the screen after binding; it defaults to 11
     * when the extra is absent.
     */
    private val selectMode: Int by lazy { intent.getIntExtra("G3SelectMode", 11) }
    /**
     * Null selects the g3BindingAPI path, and non-null selects sendChangeModeInfo. When non-null
     * it also names the one device whose connection onCreate keeps.
     */
    private val g3MajorMinorId: String? by lazy { intent.getStringExtra("G3MajorMinorId") }
    private val g3BleRepository: G3BLERepository by lazy { G3BLERepository(this) }
    private val btnDone by lazy { findViewById<Button>(ViewIds.btnDone) }
    private val clAMSConnect by lazy { findViewById<ConstraintLayout>(ViewIds.clAMSConnect) }
    private val ivAMSBack by lazy { findViewById<ImageView>(ViewIds.ivAMSBack) }
    private val lottieAMS by lazy { findViewById<LottieAnimationView>(ViewIds.lottieAMS) }
    private val lottieAMSLoading by lazy { findViewById<LottieAnimationView>(ViewIds.lottieAMSLoading) }
    private val tvAMSHint1 by lazy { findViewById<TextView>(ViewIds.tvAMSHint1) }
    private val tvAMSHint2 by lazy { findViewById<TextView>(ViewIds.tvAMSHint2) }
    private val tvAMSHint3 by lazy { findViewById<TextView>(ViewIds.tvAMSHint3) }
    private val tvAmsPreOK by lazy { findViewById<TextView>(ViewIds.tvAmsPreOK) }
    private val tvProgress by lazy { findViewById<TextView>(ViewIds.tvProgress) }
    private val tvUpgradeDesc by lazy { findViewById<TextView>(ViewIds.tvUpgradeDesc) }
    private val g3ApiRepository: G3ApiRepository by lazy { G3ApiRepository(this) }
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Errors raised by this screen itself, such as the process timeout and bind failures; it is a
     * PublishSubject, so only errors emitted after initExceptionHandling subscribes are seen.
     */
    private val actUiSubject: PublishSubject<G3Exceptions> by lazy {
        PublishSubject.create<G3Exceptions>()
    }
    /**
     * Combines the repository's shared errorSubject with this screen's own errors, so a single
     * subscriber handles both.
     */
    private val exceptionObservable: Observable<G3Exceptions> by lazy {
        Observable.merge(G3BLERepository.errorSubject, actUiSubject)
    }

    /**
     * Being lazy, the 60-second timer starts only on first access, which is the bare reference in
     * onCreate. If no MAC broadcast disposes it first, it shows the help sheet.
     */
    private val addingTimeoutDisposable: Disposable by lazy {
        Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    val brand = if (BrandKeys.brandKey == TracMoApp.flavorSuffix) "Cubitag" else "Tracmo"
                    val g3 = if (productName == "Tracmo") "G3" else "G3S"
                    HelpBottomSheet(brand, g3).also { it.show(supportFragmentManager, it.tag) }
                })
    }

    /**
     * Also lazy; it starts when the MAC handler first touches it. If neither the firmware check
     * nor a successful binding disposes it within 60 seconds, it raises G310secTimeoutError, which
     * shows the add-failure dialog.
     */
    private val processTimeoutDisposable: Disposable by lazy {
        Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    actUiSubject.onNext(G3Exceptions.G310secTimeoutError)
                })
    }

    private var fcmDisposable: Disposable? = null
    private lateinit var uiDisposable: Disposable

    private lateinit var bindResponse: ServerResponse
    private lateinit var g3MacAddress: String
    private lateinit var g3DeviceName: String
    private var firmwareVersion: String? = null
    private var oadInProgress = false

    private val addAMSReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the six actions added in registerAddAmsReceiver reach this receiver, so a
                // null intent is not expected.
                when (intent!!.action) {
                    "BroadcastNewG3Mac" -> {
                        // Must be set before anything else runs, because every later handler and
                        // startOAD read this lateinit MAC.
                        g3MacAddress = intent.getStringExtra("macAddressOnG3")!!
                        addingTimeoutDisposable.dispose()
                        showConnectingUi()
                        // Accessing the lazy timer here starts it, and adding it to
                        // compositeDisposable lets onDestroy cancel it.
                        compositeDisposable.add(processTimeoutDisposable)
                        g3DeviceName = intent.getStringExtra("G3DeviceName")!!
                        // The device id used throughout is g3DeviceName with its first
                        // getMessageLength(g3DeviceName) characters removed.
                        Log.i(TAG, "Device Id: ${g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName))}")

                        // This first call passes true as the fourth G3BindVO argument and carries
                        // no firmware detail; the second call made after the assign check passes
                        // null with a FwDetailVO.
                        if (g3MajorMinorId == null) g3ApiRepository.g3BindingAPI(
                                G3BindVO(g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)), g3MacAddress, selectMode, true))
                        else
                            g3ApiRepository.sendChangeModeInfo(
                                    G3BindVO(g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)), g3MacAddress, selectMode, true))
                    }
                    "Broadcast_G3_SR_OK" -> {
                        Log.i(TAG, "G3 SR OK")
                        // Runs only after the security request sent in the bind-check handler has
                        // been answered; the hex string is turned into bytes by sendBleCommand.
                        sendBleCommand(macAddress = g3MacAddress, command = "0607")
                    }
                    "BroadcastG3AssignResponse" -> {
                        val assignResponse = intent.getStringExtra("G3AssignResponse")
                        // While an upgrade is flagged, the reply is not compared with the assign
                        // value: "01" starts the over-the-air process and the progress animation,
                        // and any other reply is ignored.
                        if (oadInProgress) {
                            if (assignResponse == "01") {
                                Log.i(TAG, "Wait for OAD Procedure")
                                g3BleRepository.otaProcess(g3MacAddress)
                                oadLottieControl()
                            }
                        } else {
                            // assignId in two-digit upper-case hex, e.g. 26 gives "1A" and 5 gives
                            // "05", compared as a string with the device's reply.
                            val assignCommand: String = "%02X".format(bindResponse.assignParam)
                            Log.i(TAG, "G3 Assign Response $assignResponse ${assignResponse == assignCommand}")
                            if (assignResponse == assignCommand) {
                                val finalDeviceId = g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName))
                                // Needs the firmware broadcast to have arrived first, otherwise
                                // the !! throws.
                                val fwDetailVO = FwDetailVO(firmwareVersion!!, System.currentTimeMillis(), null, null)
                                val bindVO = G3BindVO(finalDeviceId, g3MacAddress, selectMode, null, fwDetailVO)
                                Log.i(TAG, "Bind Data: $bindVO")
                                // Moves the loading animation to frames 201–220, just before the
                                // final round 221–290 that plays on a successful binding.
                                lottieAMSLoading.lottieNextPercent(201, 220)
                                if (g3MajorMinorId == null) g3ApiRepository.g3BindingAPI(bindVO)
                                else g3ApiRepository.sendChangeModeInfo(bindVO)
                            }
                        }
                    }
                    "BroadcastCheckBindG3Result" -> {
                        // Kept in a field because its assignParam is read later, both when the
                        // assign request is built and when the device's reply is checked.
                        bindResponse = Gson().fromJson(intent.getStringExtra("CheckBindG3Result"), ServerResponse::class.java)
                        if (bindResponse.result) {
                            g3BleRepository.registerNotifications()
                            g3BleRepository.sendSecurityRequest(g3MacAddress)
                            Log.i(TAG, "SR Command Send")
                        } else actUiSubject.onNext(G3Exceptions.G3BindError(bindResponse.info ?: ""))
                    }
                    "BroadcastG3FirmwareVersion" -> {
                        firmwareVersion = intent.getStringExtra("G3FirmwareVersion")!!
                        Log.i(TAG, firmwareVersion!!)
                        checkFirmwareVersion(firmwareVersion!!)
                    }
                    "BroadcastBindingG3Result" -> {
                        // The Bluetooth link is dropped as soon as the binding result arrives,
                        // whether it succeeded or not.
                        g3BleRepository.disconnect()
                        val serverResponse = Gson().fromJson(intent.getStringExtra("BindingG3Result"), ServerResponse::class.java)
                        Log.i(TAG, "Binding Resoponse Data: $serverResponse")
                        if (serverResponse!!.result) {
                            // binding to server successfully
                            processTimeoutDisposable.dispose()
                            registerUploadCallback(this@AddAMSActivity)
                            // The next screen is chosen only after the final animation round ends.
                            // With no stored id, mode 11 starts the alert test and mode 12
                            // registers the device then opens the edit screen; other modes do
                            // nothing here. With a stored id, the device is marked -1 in the data
                            // store and removed from service, then mode 11 starts the alert test
                            // and every other mode opens the map.
                            lottieAMSLoading.lottieFinalRound(221, 290) {
                                saveFirmwareVersion(g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)), firmwareVersion!!, System.currentTimeMillis())
                                if (g3MajorMinorId == null) {
                                    if (selectMode == 11) {
                                        replaceUIAlertTesting(serverResponse)
                                    } else if (selectMode == 12) {
                                        startOAD()
                                        goToEditActivity(serverResponse)
                                    }
                                } else {
                                    TracMoApp.getInstance().dataStore.updateConnectable(g3MajorMinorId, -1)
                                    TracManager.getInstance().removeInService(g3MajorMinorId)
                                    if (selectMode != 11) {
                                        openMapPath()
                                    } else {
                                        showConnectFailureUi()
                                        fcmTestForChangeMode()
                                    }
                                }
                            }
                        } else {
                            actUiSubject.onNext(G3Exceptions.G3BindError(serverResponse.info ?: ""))
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The layout must be set before any lazy view field is first read.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ams)
        val t = TracService.getInstance()
        // Background scanning stops while adding. A new device drops every connection, while a
        // known device keeps only its own.
        if (t != null) {
            t.stopBackgroundScan()
            if (g3MajorMinorId == null)
                t.disconnectAllByOp(true)
            else t.disconnectOthers(g3MajorMinorId)
        }
        // Subscribes to errors before anything can emit them, since actUiSubject does not replay.
        initExceptionHandling()
        setupBackButton()
        setHintTexts(getString(R.string.add_intro1), getString(R.string.add_intro2), getString(R.string.add_intro3))
        // Must run before showConnectingUi, which disposes the lateinit uiDisposable that this
        // call assigns.
        startHintAnimation()
        startLottieAnimation()
        // The receiver is registered before connectOrScan runs, so broadcasts caused by the scan
        // are not missed.
        registerAddAmsReceiver()
        addingTimeoutDisposable
        requestMainSequenceUpdate()

    }


    override fun onDestroy() {
        super.onDestroy()
        // Teardown cancels the timers, the hint cycle and the notification wait, drops the
        // Bluetooth link and the receiver, and restarts scanning unless an upgrade was accepted.
        uiDisposable.dispose()
        fcmDisposable?.dispose()
        compositeDisposable.clear()
        addingTimeoutDisposable.dispose()
        g3BleRepository.disconnect()
        unregisterReceiver(addAMSReceiver)
        disconnectTracService()
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and both buttons close this screen. OK
     * sets oadInProgress before leaving, so onDestroy does not restart scanning, and saves the
     * upgrade data, which opens the upgrade screen.
     */
    private fun showFwUpgradeDialog() {
        MessageDialog(this).apply {
            setCancelable(false)
            setTitle(R.string.caution_t_fw_upgrade)
            setMessage(getString(R.string.oad_fw_upgrade_hint))
            setPositiveButton(getString(R.string.ok)) {
                oadInProgress = true
                saveFwUpgradeData()
                it.dismiss()
                finish()
            }
            setNegativeButton(getString(R.string.later)) {
                it.dismiss()
                finish()
            }
            show()
        }
    }



    private fun fcmTestForChangeMode() {
        // The Skip link lets the user go to the map without waiting.
        setPreOkVisibility(true) { openMapPath() }
        // Waits for the first push message of type T4AlertAms that carries the stored id. take(1)
        // ends the subscription after it, and the Skip link is then replaced by a Done button.
        FcmListenerService.fcmVoSubject
            .filter { fcm -> fcm.type == "T4AlertAms" && fcm.deviceId == g3MajorMinorId }
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                setPreOkVisibility(false) {}
                btnDone.setOnClickListener { openMapPath() }
                btnDone.visibility = View.VISIBLE
            }).let { fcmDisposable = it }
    }


    /**
     * Shows the alert-test hints, and offers Skip straight to the edit screen.
     */
    private fun replaceUIAlertTesting(serverResponse: ServerResponse) {
        showConnectFailureUi()
        setPreOkVisibility(true) { goToEditActivity(serverResponse) }
        FcmListenerService.fcmVoSubject
                .filter { fcm -> fcm.type == "T4AlertAms" && fcm.deviceId == g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)) }
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    setPreOkVisibility(false) { }
                    btnDone.setOnClickListener {
                        goToEditActivity(serverResponse)
                    }
                    btnDone.visibility = View.VISIBLE
                    startOAD()
                }).let { fcmDisposable = it }
    }

    private fun setupBackButton() {
        ivAMSBack.setOnClickListener { onBackPressed() }
    }



    private fun disconnectTracService() {
        // Scanning is not restarted while an upgrade flagged from the firmware dialog is pending.
        if (!oadInProgress) {
            TracService.getInstance()?.restartScan()
        }
    }

    private fun initExceptionHandling() {
        exceptionObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { exceptions ->
                    when {
                        exceptions == G3Exceptions.G3Disconnected ||
                        exceptions == G3Exceptions.G310secTimeoutError -> { // disconnected error
                            showErrorDialog(getString(R.string.g3_add_fail), this)
                        }
                        exceptions == G3Exceptions.G3OTABatteryLow -> {
                            showErrorDialog(getString(R.string.oad_low_battery), this)
                        }

                        exceptions is G3Exceptions.G3BindError -> {
                            showErrorDialog(exceptions.msg, this)
                        }

                    }
                }).let { compositeDisposable.add(it) }
    }

    private fun startLottieAnimation() {

        // Other products keep whatever animation the layout sets. Frames 1–80 loop during the
        // search, and showConnectFailureUi later switches to 82–130.
        if(productName == "Cubitag"){
            lottieAMS.setAnimation("add_tracmo.json")
        } else if(productName == "Leaf"){
            lottieAMS.setAnimation("add_leaf.json")
        }

        lottieAMS.setMinAndMaxFrame(1, 80)
        lottieAMS.playAnimation()
        lottieAMS.loop(true)
    }

    private fun openMapPath() {
        Intent(this, MapPathActivity::class.java).also {
            // The !! needs a stored id, and this is only reached on the path where g3MajorMinorId
            // is non-null.
            it.putExtra("position", MainSequenceStore.indexOfKey(this, g3MajorMinorId!!))
            // Clears the activities above the map screen if it is already in the task.
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(it)
        }
    }

    private fun saveMainSequence() {
        val gson = Gson()
        val sp = getSharedPreferences("sp_ui", Context.MODE_PRIVATE)
        // A missing "main_sequence" entry yields null from Gson, and the list then holds only the
        // new device.
        val list = gson.fromJson<ArrayList<MainUiVO>>(sp.getString("main_sequence", null), object : TypeToken<ArrayList<MainUiVO>>() {}.type)
        // Putting the new entry in first makes it lead the list, and the set drops later entries
        // equal to it under MainUiVO's equals. For example, stored [A, B] becomes [X, A, B], and
        // stored [A, X] becomes [X, A].
        val newList = LinkedHashSet<MainUiVO>()
        newList.add(MainUiVO(2, g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName))))
        if (list != null) newList.addAll(list)
        sp.edit().putString("main_sequence", gson.toJson(newList.toList())).apply()
    }

    /**
     * The device is handed to TracService, taken out of TracManager's in-service list, and
     * put first in the stored main sequence.
     */
    private fun startOAD() {
        TracService.getInstance()?.addTracMo(g3MacAddress, g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)),true, 2)
        TracManager.getInstance().removeInService(g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)))
        saveMainSequence()
    }

    private fun oadLottieControl() {
        // Counts completed tens of percent. The filter reads it and doOnNext raises it, both on
        // the main thread after observeOn.
        var oadProgressChange = 0
        tvProgress.text = oadProgressChange.toString()
        tvUpgradeDesc.text = getString(R.string.device_upgrade_desc)
        g3BleRepository.oadProgressSubject
                .observeOn(AndroidSchedulers.mainThread())
                .filter { Math.floor(it).toInt() / 10 > oadProgressChange }
                .doOnNext {
                    oadProgressChange++
                    if (oadProgressChange * 10 >= 100) {
                        runOnUiThread {
                            tvProgress.visibility = View.GONE
                            tvUpgradeDesc.visibility = View.GONE
                        }
                    } else runOnUiThread {
                        tvProgress.text = (oadProgressChange * 10).toString()
                        tvUpgradeDesc.text = getString(R.string.device_upgrade_desc)
                    }
                }
                .subscribe {
                    Log.i(TAG, "oad progress: $oadProgressChange")
                    // Steps 1–9 each play the next 20 frames, starting at 41 because
                    // showConnectingUi has already used 1–40. Step 10 plays the final round and
                    // then offers to restart adding.
                    when (oadProgressChange) {
                        1 -> {
                            lottieAMSLoading.lottieNextPercent(41, 60)
                        }
                        2 -> {
                            lottieAMSLoading.lottieNextPercent(61, 80)
                        }
                        3 -> {
                            lottieAMSLoading.lottieNextPercent(81, 100)
                        }
                        4 -> {
                            lottieAMSLoading.lottieNextPercent(101, 120)
                        }
                        5 -> {
                            lottieAMSLoading.lottieNextPercent(121, 140)
                        }
                        6 -> {
                            lottieAMSLoading.lottieNextPercent(141, 160)
                        }
                        7 -> {
                            lottieAMSLoading.lottieNextPercent(161, 180)
                        }
                        8 -> {
                            lottieAMSLoading.lottieNextPercent(181, 200)
                        }
                        9 -> {
                            lottieAMSLoading.lottieNextPercent(201, 220)
                        }
                        10 -> lottieAMSLoading.lottieFinalRound(221, 290) {
                            showErrorDialog(getString(R.string.add_g3_again), this, getString(R.string.oad_success_title)) {
                                // restart adding with the same product and mode
                                Intent(this@AddAMSActivity, AddAMSActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    putExtra("AMSProduct", productName)
                                    putExtra("G3SelectMode", selectMode)
                                }.also { intent ->
                                    startActivity(intent)
                                }
                            }
                        }
                    }
                }
                .let { compositeDisposable.add(it) }

    }

    private fun registerAddAmsReceiver() {
        IntentFilter()
                .apply {
                    addAction("BroadcastNewG3Mac")
                    addAction("BroadcastCheckBindG3Result")
                    addAction("Broadcast_G3_SR_OK")
                    addAction("BroadcastG3FirmwareVersion")
                    addAction("BroadcastG3AssignResponse")
                    addAction("BroadcastBindingG3Result")
                }.let {
                    // RECEIVER_NOT_EXPORTED keeps the receiver closed to broadcasts from other
                    // apps.
                    ContextCompat.registerReceiver(this, addAMSReceiver, it, ContextCompat.RECEIVER_NOT_EXPORTED)
                }
    }

    private fun showConnectFailureUi() {
        // Hides the connecting panel, switches the hints to the alert-test texts, and loops
        // animation frames 82–130.
        clAMSConnect.visibility = View.GONE
        setHintTexts(getString(R.string.alert_test_1, "Station"), getString(R.string.alert_test_2), getString(R.string.alert_test_3))
        startHintAnimation()
        lottieAMS.setMinAndMaxFrame(82, 130)
        lottieAMS.loop(true)
        lottieAMS.playAnimation()
    }

    private fun showConnectingUi() {
        // Stops the hint cycle; startHintAnimation must already have assigned uiDisposable, or
        // this throws.
        uiDisposable.dispose()
        clAMSConnect.visibility = View.VISIBLE
        // Shows frames 1–20, then advances to 21–40; later stages continue from frame 41.
        lottieAMSLoading.initLottieAni(1, 20)
        lottieAMSLoading.lottieNextPercent(21, 40)

    }

    // highlights one hint after another every two seconds
    private fun startHintAnimation() {
        val hintArray = arrayOf(tvAMSHint1, tvAMSHint2, tvAMSHint3)
        var count = 0
        // startWith(0L) makes the first highlight immediate. The following ticks at 2 s, 4 s and 6
        // s highlight hints 2, 3 and then 1 again, since count wraps modulo 3.
        uiDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .startWith(0L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    for (i in hintArray) {
                        i.setTextColor(resources.getColor(R.color.gray))
                    }
                    hintArray[count % hintArray.size].setTextColor(resources.getColor(R.color.background))
                    count++
                })
    }

    private fun setHintTexts(str1: String, str2: String, str3: String) {
        // Each string fills its format placeholder with productName.
        tvAMSHint1.text = String.format(str1, productName)
        tvAMSHint2.text = String.format(str2, productName)
        tvAMSHint3.text = String.format(str3, productName)
    }

    private fun sendBleCommand(macAddress: String, command: String) {
        // Converts a hex string to bytes and writes it to the device at the given MAC.
        g3BleRepository.writeG3Command(macAddress, HexString.hexToBytes(command))
    }

    private fun checkFirmwareVersion(firmWareVersion: String) {

        // A new repository is made on each call. Its otaInfoSubject is subscribed before
        // fetchG3OtaInfo is called, so the request's response is listened for.
        val apiRepository = FwApiRepository(this)
        apiRepository
                .otaInfoSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // Any response, success or error, stops the process timeout.
                    processTimeoutDisposable.dispose()
                    when (it) {
                        is ResponseEvent.ResponseInfoEvent -> {
                            // The upgrade dialog appears only when re-binding a known device whose
                            // server version differs from the reported one. A new device always
                            // continues with the assign request.
                            if (g3MajorMinorId != null && it.response.newVersion != firmWareVersion) {
                                showFwUpgradeDialog()
                            } else {
                                // Sends "07" with the two-digit lower-case hex assignId padded by
                                // three zero bytes, e.g. 26 gives "1a000000" and 5 "05000000".
                                g3BleRepository.sendSecurityRequest(g3MacAddress, "07", "%02x".format(bindResponse.assignParam) + "00".repeat(3))
                                lottieAMSLoading.lottieNextPercent(181, 200)
                            }
                        }
                        is ResponseEvent.ResponseErrorEvent -> {
                            // Server errors are shown as a bind error carrying the error's text.
                            actUiSubject.onNext(G3Exceptions.G3BindError(it.error.toString()))
                        }
                    }
                }
                .let { compositeDisposable.add(it) }
        apiRepository.fetchG3OtaInfo(G3OtaBody(g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)), firmWareVersion))
    }

    // tvAmsPreOK
    private fun setPreOkVisibility(visible: Boolean, action: () -> Unit) {
        // The back arrow is hidden in both cases. When visible is false the link is hidden, and
        // action is not used.
        ivAMSBack.visibility = View.INVISIBLE
        if (visible) {
            SpannableString(getString(R.string.skip)).apply {
                // Underlines the whole Skip text.
                setSpan(UnderlineSpan(), 0, this.length, 0)
                tvAmsPreOK.text = this
                tvAmsPreOK.visibility = View.VISIBLE
                tvAmsPreOK.setOnClickListener { action() }
            }
        }
        else tvAmsPreOK.visibility = View.GONE
    }

    private fun goToEditActivity(serverResponse: ServerResponse) {
        // The server response is left in Paper under "TempG3Info" for the edit screen, and only
        // the device id and extra 1 go through the intent.
        Paper.book().write("TempG3Info", serverResponse)
        val intent = Intent(this, EditActivity::class.java)
        intent.putExtra("extra", 1)
        intent.putExtra("extra_addr", g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName)))
        startActivity(intent)
        finish()
    }


    private fun requestMainSequenceUpdate() {
        // Passes the stored id, or null for a new device, to the repository's connect-or-scan
        // call.
        g3BleRepository.connectOrScan(g3MajorMinorId)
    }

    private fun saveFwUpgradeData() {
        val paper = Paper.book()
        // One colour code is used when productName equals the first product string, and the other
        // code otherwise.
        val colorCode = if (productName == "Cubitag") "g3" else "g3s_"
        val device = g3DeviceName.substring(TracMoUtils.getMessageLength(g3DeviceName))
        paper.run {
            write("FwUpgradeMac", g3MacAddress)
            write("FwUpgradeDeviceId", device)
            write("FwUpgradeColorCode", colorCode)
            write("FwUpgradeName", "New Device")
            // The !! calls need the firmware broadcast and the product extra to have arrived
            // first.
            write("FwUpgradeVersion", firmwareVersion!!)
            // The stored class, product and mode are what the upgrade screen can use to return
            // here, much as the in-screen restart after a completed upgrade does.
            write("FwUpgradeBackActivity", AddAMSActivity::class.java)
            write("FwUpgradeShowProductName", productName!!)
            write("FwUpgradeSelectMode", selectMode)
        }
        // The upgrade flow is opened only after every key has been written.
        openUpgradeForNewDevice(this, selectMode)
    }

}

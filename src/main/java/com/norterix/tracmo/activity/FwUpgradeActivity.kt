/*
 * Runs a firmware update for a tracker and, in some entry modes, then binds it through a chain of
 * broadcasts. onCreate waits on a background thread until the tracker leaves status 1, then asks
 * FwUpgradeViewModel to connect. The view model's merged subjects then drive the screen through
 * the OTA lookup, the download, OAD progress and the closing animation. When progress reaches 100
 * and selectMode is neither 3 nor 13, amsReceiver is registered and a change-mode request is sent.
 * The receiver then steps through bind check, security request, firmware-version check,
 * assign-response match and final binding. Lateinit state such as bindResponse, bdAddress and
 * otaApiResponse is filled by earlier steps and read by later ones, so those steps must arrive in
 * that order.
 */
package com.norterix.tracmo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Repository.FwApiRepository
import com.norterix.tracmo.Repository.G3ApiRepository
import com.norterix.tracmo.Repository.G3BLERepository
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.bluetooth.ServiceStopHelper
import com.norterix.tracmo.bluetooth.TracManager
import com.norterix.tracmo.bluetooth.TracMo
import com.norterix.tracmo.bluetooth.TracService
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.constant.prefixDeviceId
import com.norterix.tracmo.constant.registerUploadCallback
import com.norterix.tracmo.constant.saveFirmwareVersion
import com.norterix.tracmo.constant.showErrorDialog
import com.norterix.tracmo.constant.showMessageDialog
import com.norterix.tracmo.data.ServerResponse
import com.norterix.tracmo.event.Holder
import com.norterix.tracmo.events.DownloadEvent
import com.norterix.tracmo.events.FirmwareEvent
import com.norterix.tracmo.events.ResponseEvent
import com.norterix.tracmo.events.UpdateState
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.util.createMainInfo
import com.norterix.tracmo.util.initLottieAni
import com.norterix.tracmo.util.lottieFinalRound
import com.norterix.tracmo.util.lottieNextPercent
import com.norterix.tracmo.valueObjects.FwDetailVO
import com.norterix.tracmo.valueObjects.G3BindVO
import com.norterix.tracmo.valueObjects.G3Exceptions
import com.norterix.tracmo.valueObjects.G3OtaBody
import com.norterix.tracmo.valueObjects.G3OtaResponse
import com.norterix.tracmo.valueObjects.MainInfo
import com.norterix.tracmo.viewModel.FwUpgradeViewModel
import de.greenrobot.event.EventBus
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class FwUpgradeActivity : LocaleBaseActivity() {

    private val TAG = FwUpgradeActivity::class.java.simpleName

    /**
     * Read lazily because the activity's intent is only available once the activity has been
     * started; it is false when the extra is missing.
     */
    private val isNewAddDevice by lazy {
        intent.getBooleanExtra("NewAddDeviceTag", false)
    }
    /**
     * Entry mode from the caller, 0 when absent. Mode 3 or 13 combined with a new device sends
     * every exit path to EditActivity instead of into the bind flow.
     */
    private val selectMode by lazy {
        intent.getIntExtra("G3SelectMode", 0)
    }
    /**
     * Loaded on first use. For an existing device this already happens in onCreate, through
     * productCode and loadMainInfo. For a new device nothing earlier in onCreate touches it, so
     * the wait thread loads it.
     */
    private val tracMoInfo by lazy {
        loadTracMo()
    }
    private val g3InfoFromMain by lazy {
        loadMainInfo()
    }
    /**
     * Chosen by substring: a colorCode containing "g3s_" gives "Leaf" and anything else gives
     * "Cubitag". The value picks the add animation and is formatted into the hint texts.
     */
    private val productCode: String by lazy {
        when {
            g3InfoFromMain.colorCode.contains("g3s_") -> "Leaf"
            else -> "Cubitag"
        }
    }
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    /**
     * Obtained through ViewModelProviders scoped to this activity, so the same instance and its
     * subjects survive configuration changes.
     */
    private val fwUpgradeViewModel: FwUpgradeViewModel by lazy {
        ViewModelProviders.of(this).get(FwUpgradeViewModel::class.java)
    }
    private val g3BleRepository: G3BLERepository by lazy {
        G3BLERepository(this)
    }
    private val g3ApiRepository: G3ApiRepository by lazy {
        G3ApiRepository(this)
    }

    /**
     * Receives G3Exceptions from the failure branches of the bind flow, carrying the server's info
     * text or the error string.
     */
    private val actUiSubject: PublishSubject<G3Exceptions> by lazy {
        PublishSubject.create<G3Exceptions>()
    }

    private val processTimeoutDisposable: Disposable by lazy {
        Observable.timer(60, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribeBy {
                actUiSubject.onNext(G3Exceptions.G310secTimeoutError)
            }
    }

    /**
     * Because it is an object, the runnable holds no reference to the activity, so the delayed
     * post from persistFirmwareVersion can still run after this screen finishes. Each run posts a
     * fresh Holder on the default EventBus.
     */
    private object DelayedEventPoster : Runnable {
        override fun run() {
            EventBus.getDefault().post(Holder())
        }
    }

    /**
     * Set by the ResponseInfoEvent branch. The FwFailureEvent branch reads imgUrl from it, so that
     * event must follow an OTA info response.
     */
    private lateinit var otaApiResponse: G3OtaResponse

    /**
     * Guards onDestroy, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private var receiverRegistered = false

    /**
     * Filled by the BroadcastCheckBindG3Result handler. The assign-response handler,
     * checkFirmwareVersion and getPaddedHexCode all read assignParam from it, so they need that
     * broadcast first.
     */
    private lateinit var bindResponse: ServerResponse
    /**
     * Set from the BroadcastG3FirmwareVersion broadcast, then dereferenced with !! when the bind
     * data is built and the version is saved.
     */
    private var firmwareVersion: String? = null
    /**
     * Assigned from tracMoInfo just before the change-mode request at 100 % progress. Every
     * receiver branch that writes to the device relies on that assignment having happened.
     */
    private lateinit var bdAddress: String

    /**
     * Handles the bind sequence one broadcast at a time. Each branch either issues the next
     * request or, on failure, leaves through navigateToEdit or finish, depending on isNewAddDevice
     * and selectMode.
     */
    private val amsReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                when (intent.action) {
                    "BroadcastG3FirmwareVersion" -> {
                        firmwareVersion = intent.getStringExtra("G3FirmwareVersion")
                        Log.i(TAG, firmwareVersion!!)
                        // Starts an OTA info lookup whose outcome decides how the assign parameter
                        // is delivered to the device.
                        checkFirmwareVersion(firmwareVersion!!)
                    }
                    "BroadcastCheckBindG3Result" -> {
                        bindResponse = Gson().fromJson(
                            intent.getStringExtra("CheckBindG3Result"),
                            ServerResponse::class.java
                        )
                        Log.i(TAG, "bindResponse: $bindResponse")
                        // On a positive result the repository registers notifications and then
                        // sends the security request to bdAddress. On a negative result the info
                        // text, or an empty string when it is null, is published and the screen
                        // exits.
                        if (bindResponse.result) {
                            g3BleRepository.registerNotifications()
                            g3BleRepository.sendSecurityRequest(bdAddress)
                            Log.i(TAG, "SR Command Send")
                        } else {
                            actUiSubject.onNext(G3Exceptions.G3BindError(bindResponse.info ?: ""))
                            if (isNewAddDevice &&
                                (selectMode == 3 || selectMode == 13)
                            ) {
                                navigateToEdit()
                            } else {
                                finish()
                            }
                        }
                    }
                    "Broadcast_G3_SR_OK" -> {
                        Log.i(TAG,"")
                        sendBleCommand(bdAddress, "0607")
                    }
                    "BroadcastG3AssignResponse" -> {
                        val assignResponse = intent.getStringExtra("G3AssignResponse")
                        Log.i(TAG,"G3 Assign Response $assignResponse ${assignResponse ==
                                bindResponse.assignParam.toString(16).toUpperCase()}")
                        // The reply must equal the padded, uppercased assign parameter. For
                        // example, assignParam 10 pads to "0a" and is compared as "0A", while
                        // assignParam 0 becomes "01". A match sends mode-3 bind data with firmware
                        // details; any other reply exits without binding.
                        if (assignResponse == getPaddedHexCode(
                                bindResponse.assignParam
                            ).toUpperCase()
                        ) {
                            // firmwareVersion!! requires the firmware-version broadcast to have
                            // arrived before this one.
                            val g3BindData = G3BindVO(
                                tracMoInfo.major_minor, bdAddress, 3,
                                null, FwDetailVO(firmwareVersion!!,System.currentTimeMillis(), null, null)
                            )
                            Log.i(TAG, "Bind Data: $g3BindData")
                            g3ApiRepository.sendChangeModeInfo(g3BindData)
                        } else {
                            if (isNewAddDevice &&
                                (selectMode == 3 || selectMode == 13)
                            ) {
                                navigateToEdit()
                            } else {
                                finish()
                            }
                        }
                    }
                    "BroadcastBindingG3Result" -> {
                        // The BLE link is closed before the result is inspected, so it is dropped
                        // on both success and failure.
                        g3BleRepository.disconnect()
                        val serverResponse =
                            Gson().fromJson(
                                intent.getStringExtra("BindingG3Result"),
                                ServerResponse::class.java
                            )
                        Log.i(TAG, "Binding Resoponse Data: $serverResponse")
                        // On success the version and time are saved, updateConnectable is called
                        // with 1, and the tracker is added to TracService before
                        // InstructionActivity replaces this screen.
                        if (serverResponse.result) {
                            registerUploadCallback(this@FwUpgradeActivity)
                            saveFirmwareVersion(
                                tracMoInfo.major_minor,
                                firmwareVersion!!,
                            System.currentTimeMillis()
                            )
                            TracMoApp.getInstance().dataStore
                                .updateConnectable(tracMoInfo.major_minor, 1)
                            TracService.getInstance().addTracMo(bdAddress, tracMoInfo.major_minor, true, 2)
                            navigateToInstruction()
                        } else {
                            actUiSubject.onNext(G3Exceptions.G3BindError(serverResponse.info ?: ""))
                            if (isNewAddDevice &&
                                (selectMode == 3 || selectMode == 13)
                            ) {
                                navigateToEdit()
                            } else {
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Event handling is set up before the wait thread starts, so the subscription already exists
     * when requestOtaInfo triggers the first view-model events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fw_upgrade)

        //keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // stop scan G3
        val tracService = TracService.getInstance()
        // Skipped when getInstance returns null. Otherwise background scanning stops and all links
        // are disconnected before the update begins.
        tracService?.let {
            tracService.stopBackgroundScan()
            tracService.disconnectAllByOp(true)
        }

        initBackButton()
        setHintTexts(
            arrayListOf(
                getString(R.string.add_intro1),
                getString(R.string.add_intro2),
                getString(R.string.add_intro3)
            )
        )
        startHintRotation()
        playUpgradeAnimation()
        initEventsHandling()

        // wait while the device is still connecting, disconnecting it after too many checks; the
        // wait runs off the main thread, so the screen keeps responding
        Thread {
            // Each pass sleeps 500 ms. The 51st increment, after about 25.5 s, forces the
            // disconnect, and the count then restarts for as long as the status stays 1.
            var checkCounter = 0
            while (tracMoInfo.status == 1) {
                Thread.sleep(500)
                checkCounter++
                if (checkCounter > 50) {
                    tracMoInfo.disconnectG3Rx()
                    // the dropped link reports no callback any more, so it is marked disconnected here
                    tracMoInfo.setConnStatus(0)
                    checkCounter = 0
                }
            }
            // The connect call is made back on the main thread once the status is no longer 1.
            runOnUiThread { requestOtaInfo() }
        }.start()
    }

    override fun onDestroy() {
        // Clearing disposes both the event subscription and the hint interval, so no callback
        // touches views after destruction.
        compositeDisposable.clear()
        ServiceStopHelper.stopServiceIfDisconnected(false)
        if (receiverRegistered) unregisterReceiver(amsReceiver)
        super.onDestroy()
    }

    private fun initBackButton() {
        findViewById<ImageView>(ViewIds.ivUpgradeBack).setOnClickListener { onBackPressed() }
    }

    /**
     * Five view-model subjects with different event types are merged into one stream and
     * dispatched on the main thread, matched either by identity or by type. Values that match no
     * branch are ignored.
     */
    private fun initEventsHandling() {
        val disposable = Observable.mergeArray(
            fwUpgradeViewModel.getFwExceptionSubject(),
            fwUpgradeViewModel.getFwBleSubject(),
            fwUpgradeViewModel.getOadProgressSubject(),
            fwUpgradeViewModel.getOtaInfoSubject(),
            fwUpgradeViewModel.getDownloadEventSubject()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it) {
                // UPGRADE failed Events
                UpdateState.ReadyState -> {
                    Log.i(TAG, "Scan Time Out")
                    showErrorDialog(
                        getString(R.string.g3_add_fail),
                        this
                    )
                }
                UpdateState.BusyState -> {
                    Log.i(TAG, "Scan Exception")
                    showErrorDialog(
                        getString(R.string.g3_add_fail),
                        this
                    )
                }
                UpdateState.FailedState -> {
                    Log.i(TAG, "")
                    showErrorDialog(
                        getString(R.string.caution_c_fw_failed,g3InfoFromMain.name),
                        this
                    )
                }
                UpdateState.IdleState -> {
                    Log.i(TAG, "External Flash Error")
                    showMessageDialog(
                        R.string.upgrade_ex_flash_error,
                        this,
                        getString(R.string.caution_t_fw_failed)
                    )
                }
                // Hands the view model the device id and the stored firmware version. The !!
                // requires g3InfoFromMain to hold a version, then the connecting layout is shown.
                FirmwareEvent.FwNoneEvent -> {
                    Log.i(TAG, "Scan Success")
                    fwUpgradeViewModel.setOtaInfo(
                        G3OtaBody(
                            g3InfoFromMain.deviceId,
                            g3InfoFromMain.firmware.version!!
                        )
                    )
                    showConnectingLayout()
                }

                // OTA Events
                is ResponseEvent.ResponseInfoEvent -> {
                    Log.i(TAG, "OtaInfoApiEvent.ResponseInfoEvent")
                    // The cast assumes this subject delivers a G3OtaResponse. It is stored because
                    // the later download step needs its image URL.
                    otaApiResponse = it.response as G3OtaResponse
                    Log.i(TAG, otaApiResponse.toString())
                    // checkFirmwareUpdate receives the server's newVersion and is called before
                    // startOad.
                    fwUpgradeViewModel.run {
                        checkFirmwareUpdate(otaApiResponse.newVersion)
                        startOad()
                    }
                }
                is ResponseEvent.ResponseErrorEvent -> {
                    showErrorDialog(
                        getString(R.string.caution_c_fw_failed, g3InfoFromMain.name),
                        this
                    )
                    Log.e(TAG, "OtaInfoApiEvent.ResponseErrorEvent ${it.error}")
                }
                is FirmwareEvent.FwVersionEqualEvent -> {
                    // This path hides the progress views, saves the device's version and ends the
                    // screen after the closing frames. It never enters the bind flow, which only
                    // starts from 100 % progress.
                    hideProgressViews()
                    persistFirmwareVersion(it.deviceVersion)
                    findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                        lottieFinalRound(221, 290) {
                            if (isNewAddDevice &&
                                (selectMode == 3 || selectMode == 13)
                            ) {
                                navigateToEdit()
                            } else {
                                finish()
                            }
                        }
                    }
                }
                // Downloads from the image URL of the stored OTA response and switches the
                // description to the download text with an empty progress value.
                FirmwareEvent.FwFailureEvent -> {
                    Log.i(TAG, "FwBleEvents.FwVersionConfirmedEvent")
                    fwUpgradeViewModel.downloadFirmware(otaApiResponse.imgUrl)
                    showDownloadingText()
                }
                is DownloadEvent.DownloadCompleted -> {
                    // The layout switches to the upgrading state with progress 0 before the
                    // downloaded file path is handed to the view model.
                    Log.i(TAG, "DownloadEvents.DownloadCompleted " + it.toString())
                    showUpgradingLayout()
                    fwUpgradeViewModel.setOadFilePath(it.filePath)
                }
                is DownloadEvent.DownloadError -> {
                    Log.i(TAG, "DownloadEvents.DownloadError")
                    showErrorDialog(
                        getString(R.string.caution_c_fw_failed, g3InfoFromMain.name),
                        this
                    )
                    Log.e(TAG, it.e.toString())
                }
                FirmwareEvent.FwCheckEvent -> {
                    Log.i(TAG, "Low Battery Found")
                    showErrorDialog(
                        getString(R.string.oad_low_battery),
                        this
                    )
                }
                // handle upgrade progress
                is Int -> {
                    Log.i(TAG, "Oad Progress: $it")
                    findViewById<TextView>(ViewIds.tvProgress).text = it.toString()
                    // Integer division picks one 20-frame segment for each 10 %. For example, 37
                    // gives 3, so frames 81–100 play. Values 0–9 match no branch, and 100 plays
                    // the closing frames 221–290 before the exit decision.
                    when (it / 10) {
                        1 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(41, 60)
                            }
                        }
                        2 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(61, 80)
                            }
                        }
                        3 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(81, 100)
                            }
                        }
                        4 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(101, 120)
                            }
                        }
                        5 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(121, 140)
                            }
                        }
                        6 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(141, 160)
                            }
                        }
                        7 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(161, 180)
                            }
                        }
                        8 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(181, 200)
                            }
                        }
                        9 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieNextPercent(201, 220)
                            }
                        }
                        10 -> {
                            findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
                                lottieFinalRound(221, 290) {
                                    // New devices in mode 3 or 13 go to EditActivity, and any
                                    // other mode starts the bind flow. The remaining case, an
                                    // existing device in mode 3 or 13, just finishes.
                                    if (isNewAddDevice &&
                                        (selectMode == 3 || selectMode == 13)
                                    ) {
                                        navigateToEdit()
                                    } else if (selectMode != 3 && selectMode !=
                                        13
                                    ) {
                                        // The receiver is registered and bdAddress is set before
                                        // the change-mode request, so the amsReceiver handlers are
                                        // in place and bdAddress is initialised when the
                                        // broadcasts they handle arrive.
                                        receiverRegistered = registerAmsReceiver()
                                        bdAddress = tracMoInfo.bdAddress
                                        // The repository gets the MAC and the prefixed device id,
                                        // whose result is asserted non-null.
                                        g3BleRepository.setDeviceInfo(
                                            bdAddress, prefixDeviceId(tracMoInfo.major_minor)!!
                                        )
                                        g3ApiRepository.sendChangeModeInfo(
                                            G3BindVO(
                                                tracMoInfo.major_minor,
                                                bdAddress, 3, true
                                            )
                                        )
                                    } else {
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }
                // Upgrading event
                is FirmwareEvent.FwUpgradeSuccessEvent -> {
                    // Only hides progress and saves the completed version. Navigation is left to
                    // the 100 % progress branch.
                    Log.i(TAG, "FwBleEvents.FwUpgradeSuccessEvent")
                    hideProgressViews()
                    persistFirmwareVersion(it.completeVersion)
                }
            }
        }
        compositeDisposable.add(disposable)
    }

    // UI Function
    private fun playUpgradeAnimation() {
        // Frames 1–80 of the product's add animation loop for as long as the screen is open.
        findViewById<LottieAnimationView>(ViewIds.lottieUpgrade).run {
            when (productCode) {
                "Leaf" -> this.setAnimation("add_leaf.json")
                "Cubitag" -> this.setAnimation("add_tracmo.json")
            }
            this.setMinAndMaxFrame(1, 80)
            this.playAnimation()
            this.loop(true)
        }
    }

    private fun navigateToInstruction() {
        val intent = Intent(this, InstructionActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Passes extra 1 and the tracker's major_minor, broadcasts BroadcastInstructionResult and
     * closes this screen, so callers need nothing further after calling it.
     */
    private fun navigateToEdit() {
        val intent = Intent(this, EditActivity::class.java)
        intent.putExtra("extra", 1)
        intent.putExtra("extra_addr", tracMoInfo.major_minor)
        startActivity(intent)
        sendBroadcast(Intent("BroadcastInstructionResult"))
        finish()
    }

    /**
     * On API 33 and above the receiver is registered as not exported. Below that, senders must
     * hold the app's INTERNAL_BROADCAST permission. The return is always true and ends up in
     * receiverRegistered.
     */
    private fun registerAmsReceiver(): Boolean {
        val filter = IntentFilter()
        filter.addAction("BroadcastCheckBindG3Result")
        filter.addAction("Broadcast_G3_SR_OK")
        filter.addAction("BroadcastG3FirmwareVersion")
        filter.addAction("BroadcastG3AssignResponse")
        filter.addAction("BroadcastBindingG3Result")
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(amsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(amsReceiver, filter, "$packageName.permission.INTERNAL_BROADCAST", null)
        }
        return true
    }

    /**
     * A new device is rebuilt from four Paper entries, each asserted non-null, so the caller must
     * have written all of them. An existing device is looked up by major_minor, which also loads
     * tracMoInfo; the lookup result is asserted non-null.
     */
    private fun loadMainInfo(): MainInfo {
        return when {
            isNewAddDevice -> {
                val colorCode = Paper.book().read<String>("FwUpgradeColorCode")!!
                val name = Paper.book().read<String>("FwUpgradeName")!!
                val deviceId = Paper.book().read<String>("FwUpgradeDeviceId")!!
                val version = Paper.book().read<String>("FwUpgradeVersion")!!
                createMainInfo(
                    colorCode,
                    name,
                    deviceId,
                    version
                )
            }
            else -> {
                findMainInfo(tracMoInfo.major_minor)!!
            }
        }
    }

    /**
     * A new device is built from the stored MAC and device id. Otherwise the major_minor extra is
     * looked up in TracManager, falling back to a new TracMo built from the data store's MAC for
     * that id.
     */
    private fun loadTracMo(): TracMo {
        return when {
            isNewAddDevice -> {
                TracMo(
                    Paper.book().read<String>("FwUpgradeMac"),
                    Paper.book().read<String>("FwUpgradeDeviceId")
                )
            }
            else -> {
                val tracMoMajorMinor = intent.getStringExtra("tracMoInfo")
                TracManager.getInstance().findByMajorMinor(tracMoMajorMinor)
                    ?: TracMo(
                        TracMoApp.getInstance().dataStore.getTrackerMac(tracMoMajorMinor),
                        tracMoMajorMinor
                    )
            }
        }
    }

    private fun showDownloadingText() {
        findViewById<TextView>(ViewIds.tvProgress).text = ""
        findViewById<TextView>(ViewIds.tvUpgradeDesc).text =
            getString(R.string.download_firmware)
    }

    private fun showConnectingLayout() {
        // hide main info layout
        findViewById<ConstraintLayout>(ViewIds.clUpgradeMain).visibility = View.GONE
        // show connection layout
        findViewById<ConstraintLayout>(ViewIds.clUpgradeConnect).visibility = View.VISIBLE
        // play loading animation progress
        findViewById<LottieAnimationView>(ViewIds.lottieUpgradeLoading).run {
            // The connecting phase plays frames 1–20 and then 21–40, leaving frame 41 onward to
            // upgrade progress.
            initLottieAni(1, 20)
            lottieNextPercent(21, 40)
        }
    }

    /**
     * Reuses the connecting layout, then resets the visible progress to "0" and shows the upgrade
     * description.
     */
    private fun showUpgradingLayout() {
        showConnectingLayout()
        findViewById<TextView>(ViewIds.tvProgress).text = "0"
        findViewById<TextView>(ViewIds.tvUpgradeDesc).text =
            getString(R.string.device_upgrade_desc)
    }

    private fun requestOtaInfo() {
        fwUpgradeViewModel.connect(tracMoInfo)
    }

    /**
     * New devices in mode 3 or 13 always leave through EditActivity, the same as every other exit
     * path for that mode.
     */
    override fun onBackPressed() {
        if (isNewAddDevice &&
            (selectMode == 3 || selectMode == 13)
        ) {
                    navigateToEdit()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns at least two lowercase hex digits of bindResponse.assignParam. For example, 0
     * becomes "01", 5 becomes "05", 26 becomes "1a" and 300 becomes "12c".
     */
    private fun getPaddedHexCode(assignParam: Int): String {
        return when {
            bindResponse.assignParam == 0 -> "01"
            else -> {
                var hexCode = bindResponse.assignParam.toString(16)
                if (hexCode.length == 1) {
                    hexCode = "0$hexCode"
                }
                hexCode
            }
        }
    }

    /**
     * Every 2 s, starting immediately, all three hints turn gray and one turns the background
     * colour, chosen by counter % 3. Ticks 0, 1, 2 and 3 highlight hints 1, 2, 3 and 1.
     */
    private fun startHintRotation() {
        val hintArray: Array<TextView> = arrayOf(
            findViewById(ViewIds.tvUpgradeHint1),
            findViewById(ViewIds.tvUpgradeHint2),
            findViewById(ViewIds.tvUpgradeHint3)
        )
        var counter = 0
        Observable.interval(0, 2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                hintArray.forEach {
                    it.setTextColor(resources.getColor(R.color.gray, null))
                }
                hintArray[counter % 3].setTextColor(resources.getColor(R.color.background, null))
                counter++
            }.run { compositeDisposable.add(this) }
    }

    private fun hideProgressViews() {
        findViewById<TextView>(ViewIds.tvProgress).visibility = View.GONE
        findViewById<TextView>(ViewIds.tvUpgradeDesc).visibility = View.GONE
    }

    /**
     * Writes the version with the current time to the local data store and to the cloud service.
     * It then schedules a Holder post 5 s later through a Handler on the calling thread, which
     * here is the main thread.
     */
    private fun persistFirmwareVersion(firmwareVersion: String) {
        TracMoApp.getInstance().dataStore.updateFirmware(
            g3InfoFromMain.deviceId, firmwareVersion, System.currentTimeMillis()
        )
        TracMoApp.getInstance().cloudService.updateFirmware(
            g3InfoFromMain.deviceId, firmwareVersion,
            System.currentTimeMillis(), null
        )
        Handler().postDelayed(
            DelayedEventPoster, 5000L
        )
    }


    private fun sendBleCommand(mac: String, hexCode: String) {
        g3BleRepository.writeG3Command(
            mac, HexString.hexToBytes(hexCode)
        )
    }

    /**
     * Each hint string is formatted with productCode. hintArray needs at least three entries, or
     * the indexing throws.
     */
    private fun setHintTexts(hintArray: ArrayList<String>) {
        val hintViewArray: Array<TextView> = arrayOf(
            findViewById(ViewIds.tvUpgradeHint1),
            findViewById(ViewIds.tvUpgradeHint2),
            findViewById(ViewIds.tvUpgradeHint3)
        )
        hintViewArray.forEachIndexed { index, textView ->
            textView.text = String.format(hintArray[index], productCode)
        }
    }

    /**
     * Fetches OTA info for the tracker but uses only the event type: on success the version
     * decides how the assign parameter is sent, and on error the bind flow ends. The subscription
     * is added to compositeDisposable before the fetch starts, so the response cannot be missed.
     */
    private fun checkFirmwareVersion(firmwareVersion: String) {
        FwApiRepository(this).also {
            val disposable = it.otaInfoSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe { responseEvent ->
                when (responseEvent) {
                    is ResponseEvent.ResponseInfoEvent -> {
                        // When compareVersions ranks the version below 3.06.36, the padded assign
                        // code is written as a raw command, which is empty for versions up to
                        // 3.06.19. From 3.06.36 on, it goes in a security request as two hex
                        // digits plus "000000"; for example, assignParam 10 gives "0a000000".
                        if (TracMoUtils.compareVersions(firmwareVersion, "3.06.36") < 0) {
                            var hexCode = bindResponse.assignParam.toString(16)
                            hexCode = when {
                                hexCode.length == 1 -> "0$hexCode"
                                else -> hexCode
                            }
                            sendBleCommand(
                                bdAddress,
                                "${when {
                                    TracMoUtils.compareVersions(firmwareVersion, "3.06.19") <= 0 -> ""
                                    else -> hexCode
                                }}"
                            )
                        } else {
                            g3BleRepository.sendSecurityRequest(
                                bdAddress, "07", getPaddedHexCode(bindResponse.assignParam) + "00".repeat(3)
                            )
                        }
                    }
                    is ResponseEvent.ResponseErrorEvent -> {
                        actUiSubject.onNext(G3Exceptions.G3BindError(responseEvent.error.toString()))
                        if (isNewAddDevice &&
                            (selectMode == 3 || selectMode == 13)
                        ) {
                            navigateToEdit()
                        } else {
                            finish()
                        }
                    }
                }
            }
            compositeDisposable.add(disposable)
            it.fetchG3OtaInfo(
                G3OtaBody(tracMoInfo.major_minor, firmwareVersion)
            )
        }
    }
}

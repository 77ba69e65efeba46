/*
 * Runs the Bluetooth stage of adding a station and advances as broadcasts arrive from the hosting
 * activity. When the activity is created, it reads its arguments, highlights one setup hint after
 * another, registers a receiver and asks the activity to connect. A found-signal broadcast starts
 * the loading animation and a 90-second failure timeout, then passes the scanned MAC to
 * startBleConfig. An unlock or a passing bind check lets the animation finish and then opens
 * WifiListFragment. Two lazily created timers start when first read and stop on dispose. The
 * receiver and all timers are released in onDestroy.
 */
package com.norterix.tracmo.Station.views

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.gson.Gson
import com.norterix.tracmo.BrandKeys
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.activity.ListActivity
import com.norterix.tracmo.constant.AudioConstants
import com.norterix.tracmo.constant.showErrorDialog
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.event.Packet
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.ui.HelpBottomSheet
import com.norterix.tracmo.util.TracMoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Arrays
import java.util.concurrent.TimeUnit

class StationBleFragment : Fragment() {
    private val tag = StationBleFragment::class.java.simpleName
    /**
     * Holds only the hint-cycling subscription; the two timers below are disposed separately.
     */
    private val disposables = CompositeDisposable()
    /**
     * A plain cast, so hosting this fragment in any other activity throws ClassCastException on
     * first use.
     */
    private val myAct by lazy { activity as StationWifiActivity }
    /**
     * Taken from the isExistingT4 argument; it decides which connect call is made and whether an
     * unlock goes straight to the Wi-Fi list.
     */
    private var isT4Mode: Boolean = false;

    private var isWifiConfigured: Boolean = false
    /**
     * myT4Info and t4SpecialName are assigned only in T4 mode, and wifiMAC only on an unlock
     * broadcast; reading any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var myT4Info: T4Info
    lateinit var wifiMAC: String
    lateinit var t4SpecialName: String
    /**
     * The views are looked up from requireView the first time they are used, so they only work
     * after onCreateView has returned.
     */
    private val ivBack by lazy { requireView().findViewById<ImageView>(ViewIds.ivBack) }
    private val lottieLoadingState by lazy { requireView().findViewById<LottieAnimationView>(ViewIds.lottieLoadingState) }
    private val lottieSRBind by lazy { requireView().findViewById<LottieAnimationView>(ViewIds.lottieSRBind) }
    private val tvStationHint1 by lazy { requireView().findViewById<TextView>(ViewIds.tvStationHint1) }
    private val tvStationHint2 by lazy { requireView().findViewById<TextView>(ViewIds.tvStationHint2) }
    private val tvStationHint3 by lazy { requireView().findViewById<TextView>(ViewIds.tvStationHint3) }

    /**
     * Subscribes the first time this property is read. Because lazy keeps the disposed instance,
     * reading it again after dispose never restarts the 90-second countdown.
     */
    private val lottieTimeOutDisposable by lazy {
        Observable.timer(90, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                showErrorDialog(
                    getString(R.string.t4_timeout_msg1),
                    context!!,
                    getString(R.string.configure_failed)
                )
            }
    }

    /**
     * finishBleSetup starts this 60-second timer and the first found-signal broadcast cancels it.
     * If no signal arrives in time, it shows the help sheet.
     */
    private val addingTimeoutDisposable by lazy {
        Observable.timer(60, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                // The brand label depends only on whether BrandKeys.brandKey equals
                // TracMoApp.flavorSuffix.
                val brandName = if (BrandKeys.brandKey == TracMoApp.flavorSuffix) "Cubitag" else "Tracmo"
                val helpSheet = HelpBottomSheet(brandName, "T4")
                helpSheet.show(myAct.supportFragmentManager, helpSheet.tag)
            }
    }

    private fun initTextColorChanged() {
        val tvWifi1 = tvStationHint1
        tvWifi1.text = myAct.getString(R.string.addStationHint, "Station")
        val tvWifi2 = tvStationHint2
        tvWifi2.text = myAct.getString(R.string.addStationHint2, "Station")
        val tvWifi3 = tvStationHint3
        tvWifi3.text = myAct.getString(R.string.addStationHint3, "Station")

        val tvHints = listOf(
            tvStationHint1,
            tvStationHint2,
            tvStationHint3
        )
        // interval emits 0 at once and then every 2 seconds, so count walks 0, 1, 2, 3 and
        // highlights hints 1, 2, 3, 1 through count % 3.
        var count = 0
        val uiDisposable = Observable.interval(0, 2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                // All hints are reset to gray first so that exactly one is highlighted after each
                // tick.
                tvHints.forEach {
                    it.setTextColor(
                        resources.getColor(
                            R.color.gray
                        )
                    )
                }
                tvHints[count % tvHints.size].setTextColor(
                    resources.getColor(
                        R.color.background
                    )
                )
                count++
            }
        disposables.add(uiDisposable)
    }

    private fun registerStationReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction(StationKeys.broadcastGotOneT4Signal)
            addAction(StationKeys.broadcastUnlockOk)
            addAction(StationKeys.broadcastCheckBindResult)
            addAction(StationKeys.broadcastFirmwareVersion)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(activity!!, stationBleReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private val stationBleReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent!!.action
                if (action == StationKeys.broadcastGotOneT4Signal) {
                    // Stops the adding timeout so the help sheet does not appear once a device has
                    // been found.
                    addingTimeoutDisposable.dispose()
                    val sr = lottieSRBind
                    sr.visibility = View.VISIBLE

                    playLoadingAnimation()
                    ensureLottieTimeout()
                    // The scanned MAC extra is unwrapped with !!, so a broadcast without it
                    // throws.
                    myAct.startBleConfig(intent.getStringExtra(StationKeys.scannedT4BleMac)!!)
                } else if (action == StationKeys.broadcastUnlockOk) {
                    wifiMAC = intent.getStringExtra(StationKeys.unlockWifiOkMac)!!
                    Log.i(tag, "Wifi MAC: $wifiMAC")
                    // In station mode, the formatted MAC is handed to connectStation and
                    // navigation waits for a bind-check broadcast. In T4 mode, the unlock alone is
                    // enough to move on.
                    if (!isT4Mode) {
                        myAct.connectStation(StationUtil.formatMacAddress(wifiMAC))
                    } else {
                        cancelLottieTimeout()
                        navigateToWifiList()
                    }
                } else if (action == StationKeys.broadcastCheckBindResult) {
                    // A failed or missing result does nothing here, which leaves the 90-second
                    // timeout free to show its error dialog.
                    val success = intent.getBooleanExtra(StationKeys.checkBindResult, false)
                    if (success) {
                        Log.i(tag, "Check Bind Result OK")
                        cancelLottieTimeout()
                        navigateToWifiList()
                    }
                }
            }
        }
    }

    /**
     * The connect call must come after readArguments, because T4 mode needs t4SpecialName.
     */
    private fun finishBleSetup() {
        if (!isT4Mode) {
            myAct.connectToDevice()
        } else {
            myAct.connectToDevice(t4SpecialName)
        }
        // Reading the lazy property starts the adding timeout
        addingTimeoutDisposable
    }

    private fun ensureLottieTimeout() {
        // Reading the lazy property starts the animation timeout
        lottieTimeOutDisposable
    }

    private fun playLoadingAnimation() {
        // Plays the intro frames 1–38 once, then loops frames 39–58 until navigateToWifiList ends
        // that loop.
        lottieLoadingState.setMinAndMaxFrame(1, 38)
        lottieLoadingState.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Removing the listener keeps this handler from running again when the looping
                // segment later ends.
                lottieLoadingState.removeAllAnimatorListeners()
                lottieLoadingState.setMinAndMaxFrame(39, 58)
                lottieLoadingState.repeatCount = LottieDrawable.INFINITE
                lottieLoadingState.playAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        lottieLoadingState.playAnimation()
    }

    private fun navigateToWifiList() {
        // The listener is added first, then repeatCount is set to 0 below. The current pass of the
        // loop finishes, fires this onAnimationEnd, plays the closing frames 59–80 once, and only
        // then shows the next screen.
        lottieLoadingState.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                lottieLoadingState.removeAllAnimatorListeners()
                lottieLoadingState.setMinAndMaxFrame(59, 80)
                lottieLoadingState.repeatCount = 0
                lottieLoadingState.playAnimation()

                // Added after the earlier listeners were removed, so it fires only when the
                // closing frames 59–80 end.
                lottieLoadingState
                    .addAnimatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            val args = Bundle()
                            // Whether the activity's bleStatus holds text decides
                            // isExistingT4FwVersion; when it does, that text is also passed as
                            // t4FwVersion.
                            isWifiConfigured = myAct.bleStatus != ""
                            args.putBoolean(StationKeys.isExistingT4FwVersion, isWifiConfigured)
                            if (isWifiConfigured) {
                                args.putString(StationKeys.t4FwVersion, myAct.bleStatus)
                            }
                            myAct.showFragment(WifiListFragment(), args, false)
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }
                    })
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        lottieLoadingState.repeatCount = 0
    }

    private fun cancelLottieTimeout() {
        lottieTimeOutDisposable.dispose()
    }

    private fun buildStationName(): String {
        // For example, macAddress AA:BB:CC:DD:EE:FF gives "Station AABBCCDDEEFF".
        return "Station " + myT4Info.macAddress.replace(":", "")
    }

    private fun setupBackButton() {
        // The !! throws if the click arrives after the fragment has been detached.
        ivBack.setOnClickListener { activity!!.onBackPressed() }
    }

    private fun readArguments() {
        // arguments!! throws when the fragment has no arguments, and a missing isExistingT4 key
        // reads as false.
        isT4Mode = arguments!!.getBoolean(StationKeys.isExistingT4)
        Log.i(tag, isT4Mode.toString())
        if (isT4Mode) {
            // Gson builds T4Info from the JSON stored under StationKeys.t4Info.
            myT4Info =
                Gson().fromJson(arguments!!.getString(StationKeys.t4Info), T4Info::class.java)
            t4SpecialName = buildStationName()
            Log.i(tag, t4SpecialName)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_station_ble, container, false)
    }

    override fun onDestroy() {
        // Clearing here undoes the subscription and receiver set up in onActivityCreated.
        disposables.clear()
        addingTimeoutDisposable.dispose()
        lottieTimeOutDisposable.dispose()
        activity!!.unregisterReceiver(stationBleReceiver)
        super.onDestroy()
    }

    /**
     * Returns at once unless the packet is non-null and exactly 5 bytes long.
     */
    fun onEventMainThread(packet: Packet?) {
        if (packet == null) {
            return
        }
        TracMoUtils.logDebug(ListActivity.TAG, "on BtEvent" + packet.size)
        if (packet.size != 5) {
            return
        }
        // The result of the comparison is not used
        Arrays.equals(
            Arrays.copyOf(packet.data, 2),
            AudioConstants.eventHeader
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The order matters: arguments are read before finishBleSetup uses them, and the receiver
        // is registered before the connect request, so it is already listening when that request
        // is made.
        readArguments()
        setupBackButton()
        initTextColorChanged()
        registerStationReceiver()
        finishBleSetup()
    }
}

/*
 * Sends a Wi-Fi SSID, plus a typed password outside the setup flow, to the station through the
 * host StationWifiActivity, then waits for the station's report. connectWifi starts a 30-second
 * timeout and calls configureWifi. It then either registers a broadcast receiver whose callback
 * onWifiInfoReceived moves on to WifiMapFragment, or, for firmware accepted by
 * isAffectedSamsungAndroid10, switches to WifiMapFragment after 5 seconds without waiting. The
 * timeout and that timer share one CompositeDisposable, which disposeAll clears when a new attempt
 * starts, a report arrives or the fragment is destroyed. In the setup flow an attempt starts as
 * soon as the view is created; otherwise it waits for the OK button.
 */
package com.norterix.tracmo.Station.views

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.base.receiver.BaseReceiver
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.util.isAffectedSamsungAndroid10
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class WifiPwdFragment : Fragment() {

  /**
   * The cast runs on first use, so the host must be a StationWifiActivity by then.
   */
  private val stationActivityLazy: StationWifiActivity by lazy { activity as StationWifiActivity }
  /**
   * Needs arguments to be set; a missing key reads as false.
   */
  private val setupFlowLazy: Boolean by lazy { arguments!!.getBoolean(StationKeys.isExistingT4, false) }
  /**
   * clear disposes the members but leaves the container usable, so the same one serves every
   * retry.
   */
  private val disposablesLazy: CompositeDisposable by lazy { CompositeDisposable() }

  private fun getDisposables() = disposablesLazy
  private fun requireStationActivity() = stationActivityLazy
  private fun isSetupFlow(): Boolean = setupFlowLazy

  private lateinit var myReceiver: BaseReceiver
  private lateinit var myView: View

  private fun startTimeoutTimer() {
    // Drops any earlier timeout or 5-second timer, so only the current attempt's timers can fire.
    disposeAll()

    // Delivered on the main thread because the callback touches views and shows a dialog.
    val timeoutObservable = Observable.timer(30L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
    val timeoutDisposable = timeoutObservable.subscribeBy(
        onNext = {
          // 30 seconds have passed and still no message from T4 to the app,
          // failed to join wiFi.

          val loadingState: LottieAnimationView = myView.findViewById(ViewIds.lottieLoadingState)
          loadingState.visibility = View.GONE
          showFailureDialog()
        }
    )

    // Held in the container, so a later clear from a reply, a retry or onDestroy cancels it before
    // it fires.
    getDisposables().add(timeoutDisposable)
  }

  private fun disposeAll() {
    getDisposables().clear()
  }

  private fun connectWifi() {
    // UI Loading state.
    val loadingState: LottieAnimationView = myView.findViewById(ViewIds.lottieLoadingState)
    loadingState.visibility = View.VISIBLE

    // Send wifi and password info.
    startTimeoutTimer()
    // t4FwVersion is read only when the flag says it was supplied; otherwise the short-circuit
    // below skips the affected-version check.
    val isExistingT4FwVersion = arguments!!.getBoolean(StationKeys.isExistingT4FwVersion)
    var t4FwVersion = ""
    if (isExistingT4FwVersion) {
      t4FwVersion = arguments!!.getString(StationKeys.t4FwVersion, "")
    }

    // If the firmware version of a T4 is from the affected version group, we do a fake successful
    // Wi-Fi setup and navigate the users to the Wi-Fi Map screen directly.
    if (isExistingT4FwVersion && isAffectedSamsungAndroid10(t4FwVersion)) {
      // disconnectBle is called before configureWifi is sent below.
      requireStationActivity().disconnectBle()
    }

    // The setup flow sends only the SSID; otherwise the password is taken from etPwd, trimmed of
    // surrounding whitespace, and sent with it.
    if (isSetupFlow()) {
      val ssid = arguments!!.getString(StationKeys.ssid)!!
      requireStationActivity().configureWifi(ssid)
    } else {
      requireStationActivity().apply {
        val ssid = arguments!!.getString(StationKeys.ssid)!!
        // Inside apply this findViewById runs on the activity, so etPwd is looked up in the
        // activity's view hierarchy.
        val etPwd: EditText = findViewById(ViewIds.etPwd)
        val pwd = etPwd.text.toString().trim()
        configureWifi(ssid, pwd)
      }
    }
    val timer: Timer
    if (isExistingT4FwVersion && isAffectedSamsungAndroid10(t4FwVersion)) {
      // Fake successful Wi-Fi setup.
      timer = Timer()
      // Wrapping cancel in a disposable lets disposeAll stop the timer, for example when the
      // fragment is destroyed within the 5 seconds.
      getDisposables().add(Disposables.fromAction { timer.cancel() })
      timer.schedule(object: TimerTask() {
        override fun run() {
          // Runs on the Timer's own thread; clearing first cancels the 30-second timeout, so the
          // failure dialog cannot follow the switch.
          disposeAll()
          requireStationActivity().showFragment(WifiMapFragment())
        }
      }, 5000L)
      // Returning here skips registerWifiReceiver, so this path never listens for the station's
      // report.
      return
    }
    // Register receiver for the station's current Wi-Fi info.
    registerWifiReceiver()
  }

  private fun setupToolbar() {
    // WiFi SSID
    val tvWifiSSID: TextView = myView.findViewById(ViewIds.tvWifiSSID)
    tvWifiSSID.text = arguments!!.getString(StationKeys.ssid)

    // Navigation
    val clNavigation: ConstraintLayout = myView.findViewById(ViewIds.clNavigation)
    // Tapping the navigation area acts as the back action.
    clNavigation.setOnClickListener {
      requireStationActivity().onBackPressed()
    }
  }

  private fun setupOkButton() {
    val btnWifiPwdOK: Button = myView.findViewById(ViewIds.btnWifiPwdOK)
    btnWifiPwdOK.setOnClickListener {

      // Each tap starts a new attempt; the previous timeout and receiver are dropped before new
      // ones are set up.
      connectWifi()

      // log analytics
      val bundle = Bundle()
      TracMoApp.analytics.logEvent("t4_setup_wifi_binding", bundle)
    }
  }

  private fun registerWifiReceiver() {
    // This is the only place the receiver is assigned, and the 5-second path above never reaches
    // it. A retry after a failed attempt unregisters the earlier receiver first.
    if (this::myReceiver.isInitialized) {
      requireStationActivity().unregisterReceiver(myReceiver)
    }
    myReceiver = object : BaseReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        val wifiInfoBytes: ByteArray? = intent!!.getByteArrayExtra(StationKeys.stationCurrentWifi)
        onWifiInfoReceived(wifiInfoBytes!!)
      }
    }
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
    ContextCompat.registerReceiver(requireStationActivity(),
        myReceiver, IntentFilter(StationKeys.broadcastCurrentWifi), ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  /**
   * Holds no state, so one object serves every dialog.
   */
  private object DialogDismissListener : MessageDialog.PositiveClickListener {

    override fun onPositiveClick(dialog: MessageDialog) {
      dialog.dismiss()
    }
  }

  private fun showFailureDialog() {
    val messageDialog = MessageDialog(this.activity)
    messageDialog.setTitle(R.string.failed)
    messageDialog.setMessage(R.string.g3_add_fail)
    messageDialog.enableLinkify()
    // Not cancelable, so the dialog closes only through its OK button.
    messageDialog.setCancelable(false)
    messageDialog.setPositiveButton(R.string.ok, DialogDismissListener)
    messageDialog.show()
  }

  fun onWifiInfoReceived(infoBytes: ByteArray) {
    // log analytics
    val bundle = Bundle()
    TracMoApp.analytics.logEvent("t4_complete_wifi_setup_binding", bundle)

    // Cancels the pending 30-second timeout, so the failure dialog does not appear after success.
    disposeAll()

    requireStationActivity().showFragment(WifiMapFragment())
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    myView = inflater.inflate(R.layout.fragment_wifi_pwd, container, false)
    // Both helpers look up views in myView, so they must run after it is inflated.
    setupToolbar()
    setupOkButton()

    if (isSetupFlow()) {
      // In the setup flow the attempt starts without waiting for the OK button.
      connectWifi()
    }

    return myView
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDestroy() {
    // The guard covers runs where no receiver was ever registered, such as the 5-second path or no
    // attempt at all.
    if (this::myReceiver.isInitialized) {
      requireStationActivity().unregisterReceiver(myReceiver)
    }

    // Cancels any timeout or timer still pending when the fragment goes away.
    disposeAll()

    super.onDestroy()
  }
}

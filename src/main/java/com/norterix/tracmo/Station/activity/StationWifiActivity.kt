/*
 * Hosts the Station setup flow in the stationWifiHome container, starting with StationBleFragment.
 * It exposes public methods that its fragments call. Most forward to T4BLERepository for Bluetooth
 * steps or to StationApiRepository for server steps. Error states from both repositories are
 * merged into one stream, and the first one is shown as a dialog. onCreate pauses TracService
 * scanning and connections, prepares location and the fragment, and starts error handling.
 * onDestroy drops the Station connection and resumes scanning.
 */
package com.norterix.tracmo.Station.activity

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.patloew.rxlocation.RxLocation
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.Repository.StationApiRepository
import com.norterix.tracmo.Station.Repository.T4BLERepository
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.views.StationBleFragment
import com.norterix.tracmo.activity.LocaleBaseActivity
import com.norterix.tracmo.bluetooth.TracService
import com.norterix.tracmo.constant.showErrorDialog
import com.norterix.tracmo.data.ServerState
import com.norterix.tracmo.data.StationLoc
import com.norterix.tracmo.data.T4Info
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class StationWifiActivity : LocaleBaseActivity() {

    //declare the location client and the Station info read from the intent
    lateinit var rxLocation: RxLocation
    /**
     * Assigned only in showBleFragment when isExistingT4 is true. Reading it in any other case
     * throws UninitializedPropertyAccessException.
     */
    lateinit var myT4Info: T4Info


    private val TAG = StationWifiActivity::class.java.simpleName

    /**
     * Defaults to false when the extra is absent, so setup is then treated as a new Station.
     */
    val isExistingT4 by lazy { intent.getBooleanExtra(StationKeys.isExistingT4, false) }

    private val t4ble by lazy { T4BLERepository(this) }
    private val t4Api by lazy { StationApiRepository(this) }


    /**
     * Both sources are reached through the repository classes rather than the t4ble or t4Api
     * instances, so events from any user of those streams arrive here.
     */
    private val exceptionHandle: Observable<ServerState> by lazy { Observable.merge(T4BLERepository.stationEvents, StationApiRepository.subject) }

    private val compositeDisposable by lazy { CompositeDisposable() }

    private fun initExceptionHandle() {

        // take(1) means only the first state from either source produces a dialog. The stream then
        // completes, and later states are ignored for the rest of this activity's life. Delivery
        // is switched to the main thread because a dialog is shown.
        val ble =
            exceptionHandle
            .subscribeOn(Schedulers.io())
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())

      val exceptionDisposable = ble.subscribeBy(
            onNext = {
                when (it) {
                    is ServerState.ResponseState -> {
                        showErrorDialog(it.msg.info, this)
                    }
                    // Each of the four handled states maps to its own message. Only ResponseState
                    // carries its text from the server, in msg.info.
                    ServerState.LoadingState -> {
                        showErrorDialog(getString(R.string.existed_t4_content,"Station"),
                                this, this.getString(R.string.existed_t4_title,"Station"))
                    }
                    ServerState.IdleState -> {
                        showErrorDialog(getString(R.string.ask_ble_enable),
                                this, this.getString(R.string.configure_failed))
                    }
                    ServerState.ErrorState -> {
                        showErrorDialog(getString(R.string.t4_disconnected_error,"Station"),
                                this, this.getString(R.string.configure_failed))
                    }
                }
            }
        )

       // Held so that onDestroy can dispose the subscription along with the activity.
       compositeDisposable.add(exceptionDisposable)
    }

    private fun showBleFragment() {
        // For an existing Station, the raw JSON is passed to the fragment unchanged and is also
        // parsed into myT4Info here.
        val bundle = Bundle().apply {
            putBoolean(StationKeys.isExistingT4, isExistingT4)
            if (isExistingT4)
            {
                myT4Info = Gson().fromJson(intent.getStringExtra(StationKeys.t4Info),T4Info::class.java)
                putString(StationKeys.t4Info,intent.getStringExtra(StationKeys.t4Info))
            }
        }

        // shallRetain is true, so this first fragment is only added, with no back-stack entry and
        // no removal.
        showFragment(StationBleFragment(), bundle, true)
    }

    /**
     * Reads the repository's firmwareVersion anew on each access.
     */
    val bleStatus
        get() = t4ble.firmwareVersion

    /**
     * Each access builds a new Maybe from rxLocation, so initLocation must have run first.
     */
    val lastLocation : Maybe<Location>
        get() = rxLocation.location().lastLocation()


    //Initialize rxLocation
    private fun initLocation(){
        rxLocation  = RxLocation(this);
        var locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(1000);
    }

    /**
     * When shallRetain is false, the new fragment is added, the transaction goes on the back stack
     * under the class-name tag, and the fragment in the container is removed. When it is true, the
     * fragment is only added on top.
     */
    fun showFragment(dispFragment: Fragment, bundle: Bundle? = null, shallRetain: Boolean = false) {
        val manager = supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        val tag = dispFragment.javaClass.simpleName

        if (bundle != null) {
            dispFragment.arguments = bundle
        }

        fragmentTransaction.add(R.id.stationWifiHome, dispFragment, tag)

        if (!shallRetain) {
            fragmentTransaction.addToBackStack(tag)
            // findFragmentById still returns the fragment currently shown, since this transaction
            // is not committed yet. The !! throws if the container is empty.
            fragmentTransaction.remove(manager.findFragmentById(R.id.stationWifiHome)!!)
        }
        fragmentTransaction.commit()
    }

    fun connectToDevice(stationMac: String? = null) {
        t4ble.scanNearByT4(stationMac)
    }

    fun startBleConfig(macAdd: String) {
        t4ble.sendCommand(macAdd, StationKeys.codeOneAlt, StationKeys.code1234)
    }

    fun disconnectBle() {
        t4ble.changeWriteType()
    }

    /**
     * Finishes the activity instead of popping the back stack, so back always leaves the whole
     * flow.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_wifi)

        // Skipped if no TracService instance exists. Its background scan and connections are
        // stopped before this activity uses Bluetooth.
        TracService.getInstance()?.apply {
            stopBackgroundScan()
            disconnectAllByOp(true)
        }

        // Location is set up before the fragment, because the fragment may read lastLocation.
        // Error handling is started last.
        initLocation()
        showBleFragment()
        initExceptionHandle()
    }

    /**
     * Undoes onCreate: drops the Station connection, disposes the error subscription and restarts
     * the TracService scan.
     */
    override fun onDestroy() {
        resetConnection()
        compositeDisposable.clear()
        TracService.getInstance()?.restartScan()
        super.onDestroy()
    }

    fun resetConnection() {
        t4ble.apply {
            disconnect()
            clearConnections()
        }
    }

    fun startDiscovery() {
        t4ble.startRequestOta()
    }

    fun stopDiscovery() {
        t4ble.sendConfigureProceed()
    }

    fun restartBle() {
        t4ble.apply {
            scanWifi()
            scanWifi()
        }
    }

    fun connectStation(macAddress: String) {
        t4Api.checkIfAbleBindStation(macAddress)
    }

    fun sendStationLocation(macAdd: String, myLoc: LatLng, myAddress: String) {
        t4Api.startBindNewStation(macAdd, myLoc, myAddress)
    }

    fun configureWifi(ssidName: String, password: String? = null) {
        t4ble.setWifiSettings(ssidName, password)
    }

    //call to send stations details to server
    fun sendStationInfo(stationLoc:StationLoc){
        t4Api.startUpdateLocAPI(stationLoc)
    }

}

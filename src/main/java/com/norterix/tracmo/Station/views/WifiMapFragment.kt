/*
 * Setup runs in onActivityCreated: the receiver for the Station broadcasts is registered on the
 * hosting activity, the map is requested, and the phone's last location is loaded, with those last
 * two arriving in either order. The map's camera decides the chosen place: each time it settles,
 * an address lookup runs for its centre, and OK reads the centre again. Requests go through
 * StationWifiActivity, and their results come back as broadcasts to the receiver, which closes the
 * flow. For a new Station, bindMac and pendingLoc let OK be pressed either before or after the
 * Station's MAC is known.
 */
package com.norterix.tracmo.Station.views

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.Station.activity.StationActivity
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.base.receiver.BaseReceiver
import com.norterix.tracmo.data.StationLoc
import com.norterix.tracmo.task.AddressLookupTask
import com.norterix.tracmo.ui.MapStyleHelper
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.ui.WaitingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * Last step of StationWifiActivity, once the Station has joined a Wi-Fi network: where the Station
 * is. The map starts at the phone's last location and the pin in its middle marks the Station; the
 * address under it follows the map and can be edited. OK binds a new Station with that location
 * (the MAC to bind comes with BroadcastNetworkOK, when the Station's network is up) and opens the
 * Stations' map; for an existing Station it only updates the location.
 */
class WifiMapFragment : Fragment(), OnMapReadyCallback {

    private val tag = WifiMapFragment::class.java.simpleName
    /**
     * The fragment must be hosted by StationWifiActivity; any other host makes the first use throw
     * a ClassCastException.
     */
    private val myAct by lazy { activity as StationWifiActivity }
    private val disposables = CompositeDisposable()
    /**
     * Set in onCreateView. etStationAddress looks the field up in this view on each use, so
     * neither can be used before onCreateView has run.
     */
    private lateinit var myView: View

    private var map: GoogleMap? = null
    /**
     * Null until the last location arrives; the my-location button and a new Station's starting
     * point both wait for it.
     */
    private var phoneLoc: LatLng? = null
    /**
     * The MAC to bind; null until BroadcastNetworkOK arrives.
     */
    private var bindMac: String? = null
    /**
     * The place chosen with OK while bindMac was still null; cleared once it has been sent.
     */
    private var pendingLoc: LatLng? = null
    private var progress: WaitingDialog? = null

    private val etStationAddress get() = myView.findViewById<EditText>(ViewIds.etStationAddress)

    private val stationReceiver by lazy {
        object : BaseReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The intent is expected to be non-null, and its action is one of the three in the
                // filter registered in onActivityCreated.
                when (intent!!.action) {
                    StationKeys.broadcastNetworkOk -> {
                        bindMac = intent.getStringExtra(StationKeys.bindStationMac)
                        Log.i(tag, "Station network OK: $bindMac")
                        // OK was pressed before the Station was ready: bind now.
                        pendingLoc?.let { bindNewStation(it) }
                    }
                    // Answers to the requests sent through the activity close the flow: a bound
                    // Station continues in StationActivity, and an updated one just finishes.
                    StationKeys.broadcastBindStationOk -> onStationBound()
                    StationKeys.broadcastUpdateLocOk -> onLocationUpdated()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myView = inflater.inflate(R.layout.fragment_wifi_map, container, false)
        myView.findViewById<Toolbar>(ViewIds.wifiMapToolbar).setNavigationOnClickListener { myAct.onBackPressed() }
        myView.findViewById<TextView>(ViewIds.tvSelectLocation).text = getString(R.string.station_set_location, "Station")
        // Does nothing until the phone's location is known.
        myView.findViewById<ImageView>(ViewIds.ivMyLocation).setOnClickListener { phoneLoc?.let { moveTo(it) } }
        myView.findViewById<Button>(ViewIds.btnWifiMapOK).setOnClickListener { sendLocation() }
        // For a new Station the field starts empty and is filled only once the map first settles.
        if (myAct.isExistingT4) etStationAddress.setText(myAct.myT4Info.address)
        return myView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val filter = IntentFilter().apply {
            addAction(StationKeys.broadcastNetworkOk)
            addAction(StationKeys.broadcastBindStationOk)
            addAction(StationKeys.broadcastUpdateLocOk)
        }
        // Registered on the activity rather than the fragment, and unregistered in onDestroy.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(myAct, stationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        (childFragmentManager.findFragmentById(R.id.wifiMap) as SupportMapFragment).getMapAsync(this)
        loadPhoneLocation()
    }

    override fun onDestroy() {
        disposables.clear()
        UiUtils.dismissProgress(progress, myAct)
        myAct.unregisterReceiver(stationReceiver)
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Without a map nothing is set up and map stays null, so sendLocation falls back to
        // startingPoint.
        val readyMap = googleMap ?: return
        map = readyMap
        readyMap.uiSettings.setMapToolbarEnabled(false)
        MapStyleHelper.applyStyle(readyMap, context)
        // The pin stays in the middle of the map: where the map comes to rest is the Station's place.
        readyMap.setOnCameraIdleListener {
            // Each time the camera settles, a new AddressLookupTask gets the map centre and the
            // address field, so the text follows the last place where the map stopped.
            AddressLookupTask(myAct, readyMap.cameraPosition.target, etStationAddress).execute()
        }
        // For a new Station, whichever of map and location arrives second moves the camera. If the
        // location came first, moveTo found no map and did nothing, so this call moves it. If the
        // map came first, startingPoint is null here, and loadPhoneLocation moves the camera
        // later.
        startingPoint()?.let { moveTo(it) }
    }

    private fun loadPhoneLocation() {
        // Only the first fix moves the camera, and only for a new Station; an existing one starts
        // at its saved place instead.
        disposables.add(myAct.lastLocation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "No last location: $it") },
                onSuccess = {
                    val firstFix = phoneLoc == null
                    phoneLoc = LatLng(it.latitude, it.longitude)
                    if (firstFix && !myAct.isExistingT4) moveTo(phoneLoc!!)
                }))
    }

    /** An existing Station starts where it was set before, a new one where the phone is. */
    private fun startingPoint(): LatLng? =
        if (myAct.isExistingT4) LatLng(myAct.myT4Info.gpsLat, myAct.myT4Info.gpsLong) else phoneLoc

    private fun moveTo(loc: LatLng) {
        // Every move uses zoom 17; with no map yet, the call does nothing.
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 17f))
    }

    private fun sendLocation() {
        // The camera centre is where the pin points. Before the map is ready the starting point is
        // used instead, which for a new Station needs the phone's location.
        val loc = map?.cameraPosition?.target ?: startingPoint()
        if (loc == null) {
            Toast.makeText(myAct, getString(R.string.station_location_unknown, "Station"), Toast.LENGTH_LONG).show()
            return
        }
        // Stays up until the bind or update broadcast arrives, or until the fragment is destroyed.
        progress = UiUtils.showProgress(progress, myAct)
        if (myAct.isExistingT4) {
            // The address is sent as typed, and the coordinates as decimal text.
            myAct.sendStationInfo(StationLoc(myAct.myT4Info.T4_ID, etStationAddress.text.toString(),
                loc.latitude.toString(), loc.longitude.toString()))
        } else {
            bindNewStation(loc)
        }
    }

    private fun bindNewStation(loc: LatLng) {
        val mac = bindMac
        if (mac == null) {
            // Waits for BroadcastNetworkOK, which carries the MAC.
            pendingLoc = loc
            return
        }
        // Cleared before sending, so a repeated BroadcastNetworkOK does not bind a second time.
        // Example: if OK is pressed first, pendingLoc is stored; the broadcast then sets bindMac
        // and calls back here with it.
        pendingLoc = null
        myAct.sendStationLocation(mac, loc, etStationAddress.text.toString())
    }

    private fun onStationBound() {
        UiUtils.dismissProgress(progress, myAct)
        startActivity(Intent(myAct, StationActivity::class.java).putExtra(StationKeys.addNewStation, true))
        // Finishing the activity also destroys this fragment, whose onDestroy unregisters the
        // receiver.
        myAct.finish()
    }

    private fun onLocationUpdated() {
        UiUtils.dismissProgress(progress, myAct)
        myAct.finish()
    }
}

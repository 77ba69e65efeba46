/*
 * Shows the Wi-Fi networks a station reports over broadcasts and lets the user pick one. Each list
 * broadcast adds one network to a de-duplicated set, and each current-network broadcast replaces
 * the single connected entry. Both paths then rebuild the lists the two RecyclerView adapters hold
 * and stop the loading state. A 10-second timer stops the loading state if no broadcast arrives.
 * Tapping a scanned network opens the password step with the network's details, and tapping the
 * connected one opens the map screen.
 */
package com.norterix.tracmo.Station.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.norterix.tracmo.R
import com.norterix.tracmo.Station.activity.StationWifiActivity
import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.base.receiver.BaseReceiver
import com.norterix.tracmo.base.receiver.FallbackReceiver
import com.norterix.tracmo.data.ConnectedWifi
import com.norterix.tracmo.data.IndoorLocation
import com.norterix.tracmo.data.WifiNetwork
import com.norterix.tracmo.util.TracMoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class WifiListFragment : Fragment() {

    private val logTag = WifiListFragment::class.java.simpleName
    private val disposables = CompositeDisposable()

    /**
     * Resolved on first use, which must come after the fragment is attached; the cast throws if
     * the host is not a StationWifiActivity.
     */
    private val activityLazy = lazy { activity as StationWifiActivity }

    private lateinit var myView: View

    private val stationActivity: StationWifiActivity
        get() = activityLazy.value

    /**
     * Holds at most one entry, because showCurrentWifi clears it before adding. The same instance
     * backs the current-network adapter, so it is changed in place and never reassigned.
     */
    private val connectedWifi: ArrayList<ConnectedWifi> = ArrayList()
    /**
     * Shared with the scan-list adapter, so it is cleared and refilled from uniqueWifis rather
     * than replaced.
     */
    private val allWifiList: ArrayList<WifiNetwork> = ArrayList()
    /**
     * Keeps first-seen order and drops repeats by WifiNetwork's equality. Nothing in this class
     * clears it, so networks from earlier scans stay listed across swipe refreshes.
     */
    private val uniqueWifis: LinkedHashSet<WifiNetwork> = LinkedHashSet()

    private lateinit var myWifiListReceiver: FallbackReceiver
    private lateinit var myCurrentWifiReceiver: BaseReceiver

    private fun hideLoadingState() {
        val animState: LottieAnimationView = requireView().findViewById(ViewIds.lottieLoadingState)
        // The loading animation is only hidden while it is visible; the content is shown on every
        // broadcast, even after the timeout already hid the animation.
        if (animState.visibility == View.VISIBLE) {
            animState.visibility = View.GONE
        }

        val currentViews = requireView().findViewById<ConstraintLayout>(ViewIds.clShowWifi)
        currentViews.visibility = View.VISIBLE

        if (myView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            myView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * Runs from onCreateView, so it reads myView rather than requireView(), which throws until
     * onCreateView returns.
     */
    private fun setupToolbar() {
        stationActivity.setSupportActionBar(myView.findViewById(ViewIds.wifiToolbar))
        stationActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        myView.findViewById<Toolbar>(ViewIds.wifiToolbar).setNavigationOnClickListener { stationActivity.onBackPressed() }
    }

    /**
     * Both lists use the same adapter class. The second passes true, which colours the name and
     * sends taps to the map screen instead of the password step.
     */
    private fun setupRecyclerViews() {
        myView.findViewById<RecyclerView>(ViewIds.rvWifiList).setHasFixedSize(true)
        myView.findViewById<RecyclerView>(ViewIds.rvWifiList).layoutManager = LinearLayoutManager(activity)
        myView.findViewById<RecyclerView>(ViewIds.rvWifiList).adapter = WifiListAdapter(allWifiList)

        myView.findViewById<RecyclerView>(ViewIds.rvCurrentWifi).setHasFixedSize(true)
        myView.findViewById<RecyclerView>(ViewIds.rvCurrentWifi).layoutManager = LinearLayoutManager(activity)
        myView.findViewById<RecyclerView>(ViewIds.rvCurrentWifi).adapter = WifiListAdapter(connectedWifi, true)
    }

    private fun showLoading() {
        requireView().findViewById<LottieAnimationView>(ViewIds.lottieLoadingState).visibility = View.VISIBLE
    }

    /**
     * Each pull starts another timeout in disposables, and any earlier one still pending also
     * fires.
     */
    private fun setupSwipeRefresh() {
        myView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            showLoading()

            stationActivity.restartBle()
            startTimeoutTimer()
        }
    }

    /**
     * Hides the animation and the swipe spinner after 10 seconds even when no broadcast arrives.
     * The result is observed on the main thread so the views are touched there.
     */
    private fun startTimeoutTimer() {
        disposables.add(
                Observable.timer(10, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                                onNext = {
                                    requireView().findViewById<LottieAnimationView>(ViewIds.lottieLoadingState).visibility = View.GONE
                                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
                                }
                        )
        )
    }

    /**
     * Each broadcast must carry its byte-array extra; the `!!` throws if the intent or the extra
     * is null.
     */
    private fun registerWifiReceivers() {
        myWifiListReceiver = object : FallbackReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                showAllWifi(intent!!.getByteArrayExtra(StationKeys.stationWifiList)!!)
            }
        }

        myCurrentWifiReceiver = object : BaseReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                showCurrentWifi(intent!!.getByteArrayExtra(StationKeys.stationCurrentWifi)!!)
            }
        }

        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps do not reach these receivers.
        ContextCompat.registerReceiver(stationActivity, myWifiListReceiver,
                IntentFilter(StationKeys.broadcastWifiList), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(stationActivity, myCurrentWifiReceiver,
                IntentFilter(StationKeys.broadcastCurrentWifi), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Requires connectedWifi to be non-empty and removes only the first scan entry whose mapId
     * matches. For example, [A, B, C] with B connected becomes [A, C]. The break also stops the
     * iteration right after removeAt changes the list.
     */
    private fun removeConnectedFromList() {
        val currentMapId = connectedWifi[0].mapId
        for ((index, wifi) in allWifiList.withIndex()) {
            if (currentMapId == wifi.mapId) {
                allWifiList.removeAt(index)

                requireView().findViewById<RecyclerView>(ViewIds.rvWifiList).adapter?.notifyDataSetChanged()

                break
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending timeouts so they never call requireView() without a view. clear() leaves
        // the container usable for timers added later.
        disposables.clear()

        // Both end with the view they fill: the fragment stays on the back stack without a view
        // while the password step runs. The guards cover a view destroyed before
        // `onActivityCreated` ran, when the lateinit receivers were never assigned.
        if (this::myWifiListReceiver.isInitialized) stationActivity.unregisterReceiver(myWifiListReceiver)

        if (this::myCurrentWifiReceiver.isInitialized) stationActivity.unregisterReceiver(myCurrentWifiReceiver)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Receivers are registered before the BLE restart, so broadcasts sent after it find them
        // listening.
        registerWifiReceivers()

        stationActivity.restartBle()
        startTimeoutTimer()

        showLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Assigned first because each setup call below reads myView.
        myView = inflater.inflate(R.layout.fragment_wifi_list, container, false)

        setupToolbar()
        setupRecyclerViews()

        setupSwipeRefresh()

        return myView
    }

    /**
     * Each broadcast carries one network. If the set holds {A, B} and B arrives again, the list
     * stays [A, B], and with A connected it becomes [B].
     */
    fun showAllWifi(infoBytes: ByteArray) {
        requireView().findViewById<ConstraintLayout>(ViewIds.clAllWifiInfo).visibility = View.VISIBLE

        val wifiResult = WifiNetwork(infoBytes)
        TracMoUtils.logWarning(logTag, wifiResult.toString())

        uniqueWifis.add(wifiResult)

        allWifiList.clear()
        allWifiList.addAll(uniqueWifis)
        // uniqueWifis still holds the connected network, so it has to be removed again after every
        // rebuild.
        if (connectedWifi.isNotEmpty()) removeConnectedFromList()

        requireView().findViewById<RecyclerView>(ViewIds.rvWifiList).adapter?.notifyDataSetChanged()

        hideLoadingState()
    }

    /**
     * Replaces the connected entry and removes it from the scan list. The scan-list adapter is
     * notified inside removeConnectedFromList.
     */
    fun showCurrentWifi(infoBytes: ByteArray) {
        requireView().findViewById<ConstraintLayout>(ViewIds.clAllWifiInfo).visibility = View.VISIBLE

        val wifiResult = ConnectedWifi(infoBytes)
        TracMoUtils.logWarning(logTag, wifiResult.toString())

        connectedWifi.clear()
        connectedWifi.add(wifiResult)
        removeConnectedFromList()

        requireView().findViewById<RecyclerView>(ViewIds.rvCurrentWifi).adapter?.notifyDataSetChanged()

        requireView().findViewById<ConstraintLayout>(ViewIds.clCurrentWifi).visibility = View.VISIBLE

        hideLoadingState()
    }

    /**
     * Items of both lists are read through IndoorLocation. mapId gives the name, a nonzero indoorX
     * shows the lock, and indoorY is passed to StationUtil.wifiLevelIcon for the strength icon.
     */
    inner class WifiListAdapter(private val wifiList: List<IndoorLocation>, private val isCurrentWifi: Boolean = false)
        : RecyclerView.Adapter<WifiListAdapter.WifiViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
            val oneWifi = LayoutInflater.from(parent.context).inflate(R.layout.item_list_wifi, parent,
                    false)

            val wifiActivity = oneWifi.context as StationWifiActivity

            return WifiViewHolder(oneWifi)
        }

        inner class WifiViewHolder(val oneWifi: View) : RecyclerView.ViewHolder(oneWifi)

        @SuppressLint("ResourceAsColor")
        override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
            val wifiNetwork = wifiList[position]

            holder.oneWifi.findViewById<TextView>(ViewIds.tvWifiName).text = wifiNetwork.mapId

            if (isCurrentWifi) {
                holder.oneWifi.findViewById<TextView>(ViewIds.tvWifiName)
                        .setTextColor(
                                resources.getColor(R.color.current_wifi_blue)
                        )
            }

            /**
             * Setting the transparent image clears any lock left over when a recycled holder is
             * rebound.
             */
            if (wifiNetwork.indoorX != 0) {
                holder.oneWifi.findViewById<ImageView>(ViewIds.ivWifiLock).setImageResource(R.drawable.ind_wifi_lock)
            } else {
                // Transparent image when the lock is hidden
                holder.oneWifi.findViewById<ImageView>(ViewIds.ivWifiLock).setImageResource(R.color.transparent)
            }

            val wifiStrength = wifiNetwork.indoorY
            holder.oneWifi.findViewById<ImageView>(ViewIds.ivWifiStrength)
                    .setImageResource(StationUtil.wifiLevelIcon(wifiStrength))

            holder.oneWifi.setOnClickListener {
                // The current-network adapter opens the map, so only the scan-list adapter reaches
                // the else branch. That is why the cast to WifiNetwork below holds for its items.
                if (isCurrentWifi) {
                    stationActivity.showFragment(WifiMapFragment())

                } else {
                    val passwordBundle = Bundle().apply {
                        putString(StationKeys.ssid, wifiNetwork.mapId)
                        // The network's rssi is stored under the scanWifiIndex key.
                        putInt(StationKeys.scanWifiIndex, (wifiNetwork as WifiNetwork).rssi)

                        // The key is set only for networks with a zero indoorX, so the password
                        // step finds it missing otherwise.
                        if (wifiNetwork.indoorX == 0) {
                            putBoolean(StationKeys.isExistingT4, true)
                        }

                        // The fragment's arguments must be set, or the `!!` throws. A missing flag
                        // reads as false, and the firmware version is copied only when the flag is
                        // true.
                        val isExistingT4FwVersion = arguments!!.getBoolean(StationKeys.isExistingT4FwVersion)
                        putBoolean(StationKeys.isExistingT4FwVersion, isExistingT4FwVersion)

                        if (isExistingT4FwVersion) {
                            putString(StationKeys.t4FwVersion, arguments!!.getString(StationKeys.t4FwVersion))
                        }
                    }

                    stationActivity.showFragment(WifiPwdFragment(), passwordBundle, false)
                }
            }
        }

        override fun getItemCount(): Int {
            // Reads the shared list's current size, so it reflects changes made in place before
            // notifyDataSetChanged.
            return wifiList.size
        }
    }
}

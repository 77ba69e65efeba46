/*
 * Runs a low-power BLE scan in the background and sorts each filtered result into one of three
 * cases: an SMT sighting, a tracker that TracManager knows, or an unknown tracker. Sightings are
 * queued with the phone's last location, keyed by major-minor. A three-minute timer drains that
 * queue and uploads one G3Log per key, and smtScanned decides whether known or unknown keys are
 * sent. While no SMT has been seen, known trackers go through isInT4RangeDevice, which keeps a
 * per-key TTL record and decides whether to ask the cloud or connect directly. startBackgroundScan
 * and stopBackgroundScan share compositeDisposable with the pending location lookups, so clearing
 * it cancels both.
 */
package com.norterix.tracmo.bluetooth

import android.annotation.SuppressLint
import android.location.Location
import android.util.Log
import com.elvishew.xlog.XLog

import com.google.android.gms.location.LocationRequest
import com.google.gson.Gson
import com.patloew.rxlocation.RxLocation
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.Object.G3Log
import com.norterix.tracmo.callback.ResultCallback
import com.norterix.tracmo.event.Packet
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.G3InT4RangeVO

import de.greenrobot.event.EventBus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

object BackgroundScan {
    private val TAG = BackgroundScan::class.java.simpleName
    /**
     * Holds the scan subscription and any in-flight location lookups. clear() disposes them but
     * leaves the container usable, so start can be called again after stop.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    private val scannedT4Map: HashMap<String, Any> by lazy { HashMap<String, Any>() }
    /**
     * Keyed by the last eight characters of the device name, with the capture time and location as
     * the value. Every access locks the map itself, because location callbacks write from io
     * threads while the timer drains it.
     */
    private val scannedDeviceMap: HashMap<String, Pair<Long, Location>> by lazy { HashMap<String, Pair<Long, Location>>() }
    /**
     * Per key, this holds the time of the last check, a range state and whether a connect was
     * already issued for that state. The states are 1 (in range), 0 (not in range) and -1 (cloud
     * query started).
     */
    private val inT4RangeTTLMap: HashMap<String, Triple<Long, Int, Boolean>> by lazy { HashMap<String, Triple<Long, Int, Boolean>>() }
    /**
     * Emits true each time an SMT advertisement is seen.
     */
    val smtPublishSubject: PublishSubject<Boolean> by lazy { PublishSubject.create<Boolean>() }
    private val rxLocation: RxLocation
    /**
     * Set true by an SMT sighting, and nothing here sets it back to false. It switches both
     * handleScanSuccess and sendScannedLocations to their post-SMT behaviour.
     */
    var smtScanned: Boolean

    init {
        smtScanned = false
        // The upload timer starts on first access to this object, not in startBackgroundScan, and
        // it is not added to compositeDisposable, so stopBackgroundScan does not stop it.
        initSendScanLocation()
        val context = TracMoApp.getInstance()
        rxLocation = RxLocation(context)
        val request = LocationRequest.create()
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        request.setInterval((5000).toLong())
    }

    /**
     * Lets through only results that checkDeviceName accepts, so handleScanSuccess never sees
     * unrelated devices.
     */
    private object DeviceNameFilter : Predicate<ScanResult> {
        override fun test(scanResult: ScanResult): Boolean {
            return checkDeviceName(scanResult)
        }
    }

    private object ScanResultConsumer : Consumer<ScanResult> {
        override fun accept(scanResult: ScanResult?) {
            // RxJava never delivers null items, so the non-null assertion holds.
            handleScanSuccess(scanResult!!)
        }
    }

    private object ScanErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            return logScanError(throwable!!)
        }
    }

    private fun initSendScanLocation() {
        // The first tick comes after three minutes, then one every three minutes, on an io thread.
        val obs = Observable.interval(3, 3, TimeUnit.MINUTES).subscribeOn(Schedulers.io())
        obs.subscribeBy(
                onNext = {
                    sendScannedLocations()
                }
        )
    }

    private fun sendScannedLocations() {
        // Copying and clearing under one lock means sightings added during the upload go to the
        // next batch instead of being lost or sent twice.
        val scannedMap = synchronized(scannedDeviceMap) {
            scannedDeviceMap.toMap().also { scannedDeviceMap.clear() }
        }

        scannedMap.forEach {
            val mm = it.key
            val scannedTs = it.value.first
            val location = it.value.second
            // Get TracMo
            val trac = TracManager.getInstance().findByMajorMinor(mm)
            // Before any SMT sighting, only keys unknown to TracManager are sent, with type 1.
            // Afterwards, only known keys are sent, with type 11. Example: smtScanned false and
            // key "ABCD5678" not found gives a type 1 log.
            if ( (smtScanned && trac != null) || (!smtScanned && trac == null) ) {
                // Send g3log
                val type = if (smtScanned) 11 else 1
                val g3log = G3Log(type, mm, scannedTs, 0)
                g3log.latitude = location.latitude.toString()
                g3log.longitude = location.longitude.toString()
                g3log.accuracy = location.accuracy
                // The callback is null, so the result is ignored. The entry has already been
                // removed, so a failed send is not retried.
                TracMoApp.getInstance().cloudService.sendLocation(g3log, null)
            }
        }
    }

    fun stopBackgroundScan() {
        Log.d(TAG, "stopBackgroundScan")
        compositeDisposable.clear()
    }

    fun startBackgroundScan() {
        Log.d(TAG, "startBackgroundScan")

        // Clearing first stops a repeated start from leaving two scans running.
        compositeDisposable.clear()
        // This timeout applies to the lastLocation lookups made in handleScanSuccess.
        rxLocation.setDefaultTimeout((60).toLong(), TimeUnit.SECONDS)

        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
        // Only advertisements carrying manufacturer data for ID 76 are delivered. The empty data
        // array matches any payload under that ID.
        val filter = ScanFilter.Builder()
                .setManufacturerData(76, ByteArray(0))
                .build()

        // The scan also ends when btOffSubject emits, independently of stopBackgroundScan.
        val bleDisposable = TracMoApplication.rxBleClient.scanBleDevices(scanSettings, filter)
                .takeUntil(TracMoApplication.btOffSubject)
                .filter(DeviceNameFilter)
                .subscribeOn(Schedulers.io())
                .subscribe(ScanResultConsumer, ScanErrorConsumer)
        // Registered so stopBackgroundScan can dispose it.
        compositeDisposable.add(bleDisposable)
    }

    /**
     * With the entry gone, the next sighting of this key is treated as new and triggers a fresh
     * cloud query.
     */
    fun removeInT4RangeEntry(mm: String) {
        inT4RangeTTLMap.remove(mm)
    }

    @SuppressLint("MissingPermission")
    private fun handleScanSuccess(scanResult: ScanResult) {
        Log.d(TAG, "handleScanSuccess:" + scanResult.bleDevice.macAddress )

        val deviceAddress = scanResult.bleDevice.macAddress
        val scanRecord = scanResult.scanRecord
        val scannedServiceUuid = GattUuids.toUuidString(scanRecord.bytes)

        // UUID zero is left out here, unlike in checkDeviceName, so a result accepted only through
        // UUID zero falls through to the name checks below.
        val SMT_UUIDs = arrayOf(GattUuids.getUuidThree(), GattUuids.getUuidOne())

        // Check if SMT
        if (SMT_UUIDs.contains(scannedServiceUuid)) {
            XLog.i("SMT scanned, " + scannedServiceUuid + ", " + deviceAddress)
            smtPublishSubject.onNext(true)
            smtScanned = true
            // Posted on every SMT sighting, not only the first.
            EventBus.getDefault().post(Packet(null, 13))
            return
        }

        if (!smtScanned) {
            // Get scanned device's name for TracMo check
            if (scanResult.bleDevice.name != null && scanResult.bleDevice.name!!.length > 8) {
                // The key is the last eight characters of the name, so the name must be longer
                // than 8. Example: "TracMo-1234ABCD5678" (19 characters) gives "ABCD5678".
                val scannedMM = scanResult.bleDevice.name!!.substring(scanResult.bleDevice.name!!.length - 8)
                // Known trackers get the range check. Unknown ones are queued with a location, but
                // only when a network is available.
                if (TracManager.getInstance().findByMajorMinor(scannedMM) != null) {
                    isInT4RangeDevice(scannedMM)
                } else {
                    val smtContext = TracMoApp.getInstance()
                    if (TracMoUtils.isNetworkAvailable(smtContext.applicationContext)) {
                        val location = rxLocation.location().lastLocation().subscribeOn(Schedulers.io())
                        // doFinally captures this variable before it is assigned. If the lookup
                        // ends during subscribe, the callback sees null, and the removal happens
                        // at the isDisposed check below instead.
                        var finishedDisposable: Disposable? = null
                        val locationDisposable = location
                                .doFinally { finishedDisposable?.let { compositeDisposable.delete(it) } }
                                .subscribeBy(
                                        onSuccess = { synchronized(scannedDeviceMap) { scannedDeviceMap[scannedMM] = Pair(System.currentTimeMillis(), it) } }
                                )
                        finishedDisposable = locationDisposable
                        compositeDisposable.add(locationDisposable)
                        if (locationDisposable.isDisposed) compositeDisposable.delete(locationDisposable)
                    }

                }
            }

            // Posted for every non-SMT result while smtScanned is false, whether or not a key
            // could be taken from the name.
            EventBus.getDefault().post(Packet(null, 14))
            return
        }

        // After an SMT sighting, nothing is queued unless the user is logged in and a network is
        // available.
        if (!TracMoApp.getInstance().cloudService.isLoggedIn()) {
            return
        }

        // No internet connection
        val context = TracMoApp.getInstance()
        if (!TracMoUtils.isNetworkAvailable(context.applicationContext)) {
            return
        }

        // Filter invalid devices
        if (scanResult.bleDevice.name != null && scanResult.bleDevice.name!!.length > 8) {
            val scannedMM = scanResult.bleDevice.name!!.substring(scanResult.bleDevice.name!!.length - 8)
            // This is the reverse of the pre-SMT path: only known keys are queued, which matches
            // the type 11 filter in sendScannedLocations.
            if (TracManager.getInstance().findByMajorMinor(scannedMM) != null) {
                val location = rxLocation.location().lastLocation().subscribeOn(Schedulers.io())
                var finishedDisposable: Disposable? = null
                val locationDisposable = location
                        .doFinally { finishedDisposable?.let { compositeDisposable.delete(it) } }
                        .subscribeBy(
                                onSuccess = { synchronized(scannedDeviceMap) { scannedDeviceMap[scannedMM] = Pair(System.currentTimeMillis(), it) } }
                        )
                finishedDisposable = locationDisposable
                compositeDisposable.add(locationDisposable)
                if (locationDisposable.isDisposed) compositeDisposable.delete(locationDisposable)
            }
        }
    }

    private fun checkDeviceName(scanResult: ScanResult): Boolean {
        Log.d(TAG, "checkDeviceName:" + scanResult.scanRecord.deviceName)

        // Read from the advertisement record, while handleScanSuccess reads bleDevice.name.
        val scannedDeviceName = scanResult.scanRecord.deviceName

        val scannedServiceUuid = GattUuids.toUuidString(scanResult.scanRecord.bytes)

        // First rule: a 19-character name starting with either prefix, case-insensitively, that
        // does not contain the literal "11223344".
        if (!scannedDeviceName.isNullOrBlank()
                && scannedDeviceName.length == 19
                && !scannedDeviceName.contains("11223344")
                && (scannedDeviceName.toLowerCase().startsWith("tracmo") || scannedDeviceName.toLowerCase().startsWith("cubitag"))) {
            return true
        }

        val SMT_UUIDs = arrayOf(GattUuids.getUuidThree(), GattUuids.getUuidOne(), GattUuids.getUuidZero())
        val isSMT = SMT_UUIDs.contains(scannedServiceUuid)

        // Second rule: any of the three SMT UUIDs, or a 16-character name that starts with "05F7"
        // (case-sensitive) and does not contain "11223344".
        if (isSMT
                || (!scannedDeviceName.isNullOrBlank()
                        && scannedDeviceName.length == 16
                        && !scannedDeviceName.contains("11223344")
                        && scannedDeviceName.startsWith("05F7"))
                ) {
            return true
        }

        return false
    }

    private fun logScanError(throwable: Throwable) {
        Log.e(TAG, throwable.toString())
        XLog.i("Scan Error, " + throwable)
    }

    /**
     * Returns true for an unknown key or status 1, and in those cases never connects. Otherwise it
     * returns true only when the cached state is 1. handleScanSuccess ignores the result.
     */
    private fun isInT4RangeDevice(mm: String): Boolean {
        val trac = TracManager.getInstance().findByMajorMinor(mm)
        if (trac == null || trac.status == 1) {
            return true
        }

        var connectToTracMo = false
        var isInT4Range = 0
        var failToConnect = false
        if (inT4RangeTTLMap.get(mm) != null) {
            isInT4Range = inT4RangeTTLMap.get(mm)!!.second
            val lastCheckTs = inT4RangeTTLMap.get(mm)!!.first
            if (isInT4Range == 1) {
                // 180000 ms is three minutes, and all three states use this TTL.
                val isTTLExpired = System.currentTimeMillis() - lastCheckTs > 180000
                if (isTTLExpired) {
                    connectToTracMo = true
                }
            } else if (isInT4Range == 0) {
                failToConnect = inT4RangeTTLMap.get(mm)!!.third
                val isTTLExpired = System.currentTimeMillis() - lastCheckTs > 180000
                if (isTTLExpired && failToConnect) {
                    failToConnect = false
                }
            } else if (isInT4Range == -1) {
                val isTTLExpired = System.currentTimeMillis() - lastCheckTs > 180000
                if (isTTLExpired) {
                    connectToTracMo = true
                }
            }
        } else {
            connectToTracMo = true
        }

        if (connectToTracMo) {
            // Marking the key -1 before the async call means repeated sightings during the query
            // do not start duplicate queries.
            inT4RangeTTLMap.put(mm, Triple(System.currentTimeMillis(), -1, false))
            // If the call throws, or the answer is a failure, the code connects directly. The
            // entry stays at -1, so the cloud is queried again after three minutes.
            try {
                TracMoApp.getInstance().cloudService.getDeviceLastScan(mm,
                        object : ResultCallback {
                            override fun onResult(success: Boolean?, response: String?) {
                                if (success!!) {
                                    val gson = Gson()
                                    val r = gson.fromJson(response, G3InT4RangeVO::class.java)
                                    val isInT4Range = if (r.in_t4_range) 1 else 0
                                    // This first write stores in_t4_range_ttl from the response as
                                    // the check time, so an in-range key is rechecked once that
                                    // value is three minutes old.
                                    inT4RangeTTLMap.put(mm, Triple(r.in_t4_range_ttl, isInT4Range, false))
                                    if (!r.in_t4_range) {
                                        // Connect to Trac Mo
                                        inT4RangeTTLMap.put(mm, Triple(System.currentTimeMillis(), isInT4Range, true))
                                        TracService.getInstance().connectTracMo(trac.bdAddress)
                                    }
                                } else {
                                    // Connect to Trac Mo
                                    TracService.getInstance().connectTracMo(trac.bdAddress)
                                }
                            }
                        }
                )
            } catch (e: Exception) {
                // Connect to Trac Mo
                TracService.getInstance().connectTracMo(trac.bdAddress)
            }
        } else if (isInT4Range == 0 && !failToConnect) {
            // Example: state 0, flag false (set by an earlier success or by TTL expiry) leads to a
            // connect now and the flag set true. Sightings in the next three minutes do nothing.
            inT4RangeTTLMap.put(mm, Triple(System.currentTimeMillis(), isInT4Range, true))
            TracService.getInstance().connectTracMo(trac.bdAddress)
        }

        // Example: a state -1 entry with an expired TTL starts a new query and still returns
        // false.
        return isInT4Range == 1
    }
}

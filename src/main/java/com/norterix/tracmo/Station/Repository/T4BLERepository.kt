/*
 * Runs a BLE session with one station device through RxAndroidBle and reports results as app-local
 * broadcasts and stationEvents. scanNearByT4 takes the first advertiser whose name starts with
 * stationPrefix, stores its MAC in macForAuth and its device in deviceMap, and then, unless it is
 * an already saved station, requests an MTU and subscribes to notifications. Every characteristic
 * write goes to uuidA over the connection that checkT4ConnObservable caches per MAC, and
 * handleResponse turns each notification into a broadcast or a follow-up command. All
 * subscriptions go into compositeDisposable, which disconnect clears, and clearConnections drops
 * the cached connections and devices. Methods that read macForAuth need a prior scan result.
 */
package com.norterix.tracmo.Station.Repository

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.data.ServerState
import com.norterix.tracmo.data.T4Info
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.Station.constants.StationKeys.wifiKeyHex as StationAESKey
import com.norterix.tracmo.Station.constants.StationUtil
import com.norterix.tracmo.Station.constants.StationKeys.bindStationMac
import com.norterix.tracmo.Station.constants.StationKeys.broadcastCurrentWifi
import com.norterix.tracmo.Station.constants.StationKeys.broadcastGotOneT4Signal
import com.norterix.tracmo.Station.constants.StationKeys.broadcastNetworkOk
import com.norterix.tracmo.Station.constants.StationKeys.broadcastOtaPercentage
import com.norterix.tracmo.Station.constants.StationKeys.broadcastOtaReady
import com.norterix.tracmo.Station.constants.StationKeys.broadcastUnlockOk
import com.norterix.tracmo.Station.constants.StationKeys.broadcastWifiList
import com.norterix.tracmo.Station.constants.StationKeys.code0703
import com.norterix.tracmo.Station.constants.StationKeys.code0706
import com.norterix.tracmo.Station.constants.StationKeys.code0707
import com.norterix.tracmo.Station.constants.StationKeys.code10
import com.norterix.tracmo.Station.constants.StationKeys.code1001
import com.norterix.tracmo.Station.constants.StationKeys.code10Alt
import com.norterix.tracmo.Station.constants.StationKeys.code1234
import com.norterix.tracmo.Station.constants.StationKeys.code2001
import com.norterix.tracmo.Station.constants.StationKeys.code2F0A
import com.norterix.tracmo.Station.constants.StationKeys.code5678
import com.norterix.tracmo.Station.constants.StationKeys.code7004
import com.norterix.tracmo.Station.constants.StationKeys.code7005
import com.norterix.tracmo.Station.constants.StationKeys.code7007
import com.norterix.tracmo.Station.constants.StationKeys.code700800
import com.norterix.tracmo.Station.constants.StationKeys.codeOne
import com.norterix.tracmo.Station.constants.StationKeys.code0709
import com.norterix.tracmo.Station.constants.StationKeys.firmwareRevisionUuid
import com.norterix.tracmo.Station.constants.StationKeys.maxPayloadSize
import com.norterix.tracmo.Station.constants.StationKeys.packetLength
import com.norterix.tracmo.Station.constants.StationKeys.percentageInfo
import com.norterix.tracmo.Station.constants.StationKeys.code2F08 as requestOtaCode
import com.norterix.tracmo.Station.constants.StationKeys.savedT4
import com.norterix.tracmo.Station.constants.StationKeys.scannedT4BleMac
import com.norterix.tracmo.Station.constants.StationKeys.stationCurrentWifi
import com.norterix.tracmo.Station.constants.StationKeys.stationIVSet
import com.norterix.tracmo.Station.constants.StationKeys.stationPrefix
import com.norterix.tracmo.Station.constants.StationKeys.UUID_B as stationReadNotifyUUID
import com.norterix.tracmo.Station.constants.StationKeys.stationWifiList
import com.norterix.tracmo.Station.constants.StationKeys.typeT
import com.norterix.tracmo.Station.constants.StationKeys.unlockWifiOkMac
import com.norterix.tracmo.Station.constants.StationKeys.UUID_A as uuidA
import com.norterix.tracmo.Station.constants.StationKeys.zeroCode
import com.norterix.tracmo.Station.constants.StationKeys.zeroFillStr as zeroFill8
import io.paperdb.Paper
import com.jakewharton.rx.ReplayingShare
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.security.SecureRandom
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit

class T4BLERepository(val ctx: Context) {
    private val tag = T4BLERepository::class.java.simpleName

    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Starts as an already-disposed placeholder, so the first startRequestOta call sees isDisposed
     * and builds a real subscription.
     */
    private var requestOtaDisposable: Disposable = Disposables.disposed()
    /**
     * Fires one tick at once through startWith(0) and then one every second, and each tick issues
     * a fresh OTA write, so the request repeats until handleResponse receives code0707 or
     * disconnect clears the subscriptions.
     */
    private fun requestOtaSubscription(): Disposable =
        Observable.interval(1, TimeUnit.SECONDS).startWith(0L).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy {
            sendOtaCommand()
        }
    /**
     * Any emission completes every connection observable built by createConnection through
     * takeUntil, whatever value is sent.
     */
    private val disconnectSubject = PublishSubject.create<Boolean>()
    /**
     * Cached shared connection streams keyed by MAC. Entries stay after disconnect and are removed
     * only by clearConnections.
     */
    private val connMap by lazy { HashMap<String, Observable<RxBleConnection>>() }
    /**
     * Scanned devices keyed by MAC. Their names supply the MAC suffix used in commands and
     * broadcasts, so any MAC passed to sendCommand must be stored here first.
     */
    private val deviceMap by lazy { HashMap<String, RxBleDevice>() }
    /**
     * Set only by a scan result in scanNearByT4. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var macForAuth: String
    /**
     * Written from the firmware read callback, which runs on an io thread because that chain has
     * no observeOn.
     */
    var firmwareVersion: String = ""

    companion object {
        /**
         * Held in the companion object, so every repository instance and every observer share this
         * one stream.
         */
        val stationEvents: Subject<ServerState> = PublishSubject.create()
    }

    init {
        // startWith adds the current adapter state, so a listener learns at once if Bluetooth is
        // already off, not only when it is switched off later.
        val bleStateDisposable = TracMoApplication.rxBleClient.observeStateChanges()
            .startWith(TracMoApplication.rxBleClient.state)
            .subscribeOn(Schedulers.io())
            .filter { bluetoothState -> bluetoothState == RxBleClient.State.BLUETOOTH_NOT_ENABLED }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                // Only BLUETOOTH_NOT_ENABLED gets past the filter, so no other adapter state ever
                // produces an event here.
                stationEvents.onNext(ServerState.IdleState)
            }
        compositeDisposable.add(bleStateDisposable)
    }

    // Single-byte checksum: low byte of the signed sum of all bytes.
    private fun computeChecksum(data: ByteArray): ByteArray {
        // Bytes are signed, so sum can go negative. For example, 0x80 and 0x01 add to -127, and
        // masking with 0xff gives 0x81.
        var sum = 0
        for (byte in data) sum += byte
        return byteArrayOf((sum and 0xff).toByte())
    }

    private fun isSavedStation(scanResult: ScanResult): Boolean {
        // An empty list is the default when nothing is stored, and then the loop does not run and
        // the method returns false.
        val allSavedT4 = Paper.book().read(savedT4, ArrayList<T4Info>())!!

        allSavedT4.forEach {
            // Compares the part of T4_ID after the first hyphen with the second space-separated
            // word of the advertised name. For example, an ID of "X-AB12" matches a device named
            // "Y AB12".
            val savedName = it.T4_ID.split("-")[1]
            val deviceName = scanResult.bleDevice.name!!.split(" ")[1]
            if (savedName == deviceName) return true
        }
        return false
    }

    private fun sendOtaCommand() {
        // firstOrError takes whichever connection the shared stream yields first, so the single
        // write completes the Single and the chain ends.
        val disposable = checkT4ConnObservable(this@T4BLERepository.macForAuth)
            .firstOrError()
            .flatMap { conn -> conn.writeCharacteristic(uuidA, HexString.hexToBytes(requestOtaCode)) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "OTA command error: $it") },
                onSuccess = { Log.i(tag, "OTA command: ${HexString.bytesToHex(it)}") })
        compositeDisposable.add(disposable)
    }

    private fun setupMTU() {
        // Unlike the firstOrError chains, this one issues a new MTU request for every connection
        // the shared stream emits.
        val mtuDisposable = checkT4ConnObservable(macForAuth)
            .flatMapSingle { conn -> conn.requestMtu(maxPayloadSize) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "mtuDisposable on error") },
                onComplete = { Log.i(tag, "mtu onComplete") },
                onNext = { Log.i(tag, "mtu: $it OK") })
        compositeDisposable.add(mtuDisposable)
    }

    fun scanWifi() {
        // Writes the scan request, and the station answers with a notification that carries the
        // same header, code7004, which handleResponse forwards as the Wi-Fi list broadcast.
        val askForScanDisposable = checkT4ConnObservable(macForAuth)
            .flatMapSingle { conn -> conn.writeCharacteristic(uuidA, HexString.hexToBytes(code7004)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "askForScanDisposable Error: $it") },
                onNext = { Log.i(tag, "Station write characteristic ok: ${HexString.bytesToHex(it)}") })
        compositeDisposable.add(askForScanDisposable)
    }

    fun sendConfigureProceed() {
        val disposable = checkT4ConnObservable(macForAuth)
            .firstOrError()
            .flatMap { conn -> conn.writeCharacteristic(uuidA, HexString.hexToBytes(code2F0A)) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "Configure Proceed error: $it") },
                onSuccess = { Log.i(tag, "Configure Proceed Response: ${HexString.bytesToHex(it)}") })
        compositeDisposable.add(disposable)
    }

    fun startRequestOta() {
        // A new interval is built only when the old one is disposed, so repeated calls while
        // polling do not add more timers.
        if (requestOtaDisposable.isDisposed) requestOtaDisposable = requestOtaSubscription()
        compositeDisposable.add(requestOtaDisposable)
    }

    private fun checkT4ConnObservable(macAddress: String): Observable<RxBleConnection> {
        // Returning the cached stream makes every caller share one physical connection per MAC
        // instead of opening a second one.
        return when (this@T4BLERepository.connMap.containsKey(macAddress)) {
            true -> connMap[macAddress]!!
            else -> createConnection(macAddress)
        }
    }

    private fun createConnection(macAddress: String): Observable<RxBleConnection> {
        // establishConnection(false) connects directly rather than waiting in auto-connect mode.
        val connObservable = TracMoApplication.rxBleClient.getBleDevice(macAddress)
            .establishConnection(false)
            .doOnNext { connection -> Log.i(tag, "RxBleConnection Getted $connection") }
            .takeUntil(disconnectSubject)
            .compose(ReplayingShare.instance())
        this@T4BLERepository.connMap[macAddress] = connObservable
        return connObservable
    }

    private fun requestFirmwareVersion(macAddress: String) {
        val disposable = checkT4ConnObservable(macAddress)
            .flatMapSingle { it.readCharacteristic(firmwareRevisionUuid) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Drops the final byte before decoding, so a 6-byte read becomes a 5-character
                // string.
                val result = String(it.copyOfRange(0, it.size - 1), Charsets.UTF_8)
                Log.i(tag, "Get T4 firmware version Response: $result")
                firmwareVersion = result
            }, {
                Log.e(tag, "Get T4 firmware version error: $it")
            })
        compositeDisposable.add(disposable)
    }

    // Dispatches a station notification by its two-byte header.
    private fun handleResponse(value: ByteArray) {
        // Only the first two bytes choose the branch. A header that matches no case is ignored
        // without a log or broadcast.
        when (HexString.bytesToHex(value.copyOf(2))) {
            code1001 -> {
                // Passes the 16 bytes after the header as the first argument and the rest of the
                // frame as the third argument, with the shared station key between them.
                val cipherText = AesCipher.decrypt(
                    value.copyOfRange(2, 18),
                    HexString.hexToBytes(StationAESKey),
                    value.copyOfRange(18, value.size))

                val stateMachine = HexString.bytesToHex(cipherText)
                Log.i(tag, "SR: $stateMachine")
                // Plaintext bytes 3 and 4 carry the sub-code that picks the reply handling below.
                val stateMachineCode = HexString.bytesToHex(cipherText.copyOfRange(3, 5))

                when (stateMachineCode) {
                    code1234 -> {
                        val bundle = Bundle()
                        TracMoApp.analytics.logEvent("t4_connected_binding", bundle)
                        // Bytes 9 to 14 of the plaintext are compared, as hex text, with the
                        // device-name suffix after packetLength characters. The binding command is
                        // sent only when the two strings are equal.
                        val destinationMac = HexString.bytesToHex(cipherText.copyOfRange(9, 15))
                        val t4Mac = deviceMap[macForAuth]!!.name!!.substring(packetLength)
                        // Answers with command code10 and sequence code5678, and the station's
                        // reply with sub-code code5678 is handled in the next branch.
                        if (t4Mac == destinationMac) sendCommand(macForAuth, code10, code5678)

                    }
                    code5678 -> {
                        // Only byte 9 of the plaintext decides success. Any other value sends no
                        // broadcast.
                        if (HexString.bytesToHex(cipherText.copyOfRange(9, 10)) == code10Alt) {
                            Log.i(tag, "Unlock Wifi OK")
                            val broadcast = Intent(broadcastUnlockOk)
                            broadcast.putExtra(unlockWifiOkMac,
                                deviceMap[macForAuth]!!.name!!.substring(packetLength))
                            // Setting the package limits delivery to receivers inside this app.
                            // The same is done for every broadcast below.
                            broadcast.setPackage(ctx.packageName)
                            ctx.sendBroadcast(broadcast)
                        }
                    }
                }
            }
            code7004 -> {
                val wifiList = Intent(broadcastWifiList)
                // The whole frame, header included, is passed on, so receivers must skip the first
                // two bytes themselves.
                wifiList.putExtra(stationWifiList, value)
                wifiList.setPackage(ctx.packageName)
                ctx.sendBroadcast(wifiList)
            }
            code0709 -> {
                val currentWifi = Intent(broadcastCurrentWifi)
                currentWifi.putExtra(stationCurrentWifi, value)
                currentWifi.setPackage(ctx.packageName)
                ctx.sendBroadcast(currentWifi)
            }
            code0703 -> {
                val gotSuccessfulWifi = Intent(broadcastNetworkOk)
                gotSuccessfulWifi.putExtra(bindStationMac,
                    StationUtil.formatMacAddress(deviceMap[macForAuth]!!.name!!.substring(packetLength)))
                gotSuccessfulWifi.setPackage(ctx.packageName)
                ctx.sendBroadcast(gotSuccessfulWifi)
            }
            code0706 -> {
                val percentage = Intent(broadcastOtaPercentage)
                // Masking reads the byte as unsigned, so 0xFF becomes 255 rather than -1.
                percentage.putExtra(percentageInfo, value[2].toInt() and 0xFF)
                percentage.setPackage(ctx.packageName)
                ctx.sendBroadcast(percentage)
            }
            code0707 -> {
                // CompositeDisposable.remove also disposes the OTA interval, which stops the
                // per-second requests and lets a later startRequestOta start a new one.
                compositeDisposable.remove(requestOtaDisposable)
                val stationOtaReady = Intent(broadcastOtaReady)
                stationOtaReady.putExtra(bindStationMac,
                    StationUtil.formatMacAddress(
                        deviceMap[macForAuth]!!.name!!.substring(packetLength)))
                stationOtaReady.setPackage(ctx.packageName)
                ctx.sendBroadcast(stationOtaReady)
            }
        }
    }

    fun disconnect() {
        // Emitting first ends the shared connections through takeUntil. clear then disposes every
        // subscription but leaves the composite usable for new ones.
        disconnectSubject.onNext(true)
        compositeDisposable.clear()
    }

    fun scanNearByT4(stationName: String?) {
        Log.i(tag, "name: $stationName")
        // stationName is passed to the scan as an exact device-name filter. A null name scans
        // without any filter.
        val scanDisposable = scanBleDevices(stationName)
            .filter { scanResult ->
                scanResult.bleDevice.name.isNullOrBlank().not() &&
                        scanResult.bleDevice.name!!.startsWith(stationPrefix)
            }
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, it.toString()) },
                onComplete = {},
                onNext = {
                    macForAuth = it.bleDevice.macAddress
                    requestFirmwareVersion(macForAuth)
                    deviceMap[macForAuth] = it.bleDevice
                    Log.i(tag, "Scanned Device Name: ${it.bleDevice.name}")

                    when (stationName == null && isSavedStation(it)) {
                        // Reached only for an unfiltered scan (null stationName) that finds a
                        // saved station. A named scan never calls isSavedStation, because && stops
                        // before it.
                        true -> {
                            stationEvents.onNext(ServerState.LoadingState)
                        }
                        false -> {
                            // The MTU request and the notification subscription both use the
                            // connection that requestFirmwareVersion has already opened and cached
                            // for this MAC.
                            setupMTU()
                            registerNotification(macForAuth, stationReadNotifyUUID)
                            val scanned = Intent(broadcastGotOneT4Signal)
                            scanned.putExtra(scannedT4BleMac, macForAuth)
                            scanned.setPackage(ctx.packageName)
                            ctx.sendBroadcast(scanned)
                            val bundle = Bundle()
                            TracMoApp.analytics.logEvent("t4_detected_binding", bundle)
                        }
                    }

                })
        compositeDisposable.add(scanDisposable)
    }

    private fun scanBleDevices(targetMacAddress: String?): Observable<ScanResult> {
        // The values 2 and 1 match the platform's SCAN_MODE_LOW_LATENCY and
        // CALLBACK_TYPE_ALL_MATCHES constants.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(2)
            .setCallbackType(1)
            .build()

        val scanFilter = when (targetMacAddress) {
            null -> ScanFilter.Builder().build()
            else -> ScanFilter.Builder().setDeviceName(targetMacAddress).build()
        }

        return TracMoApplication.rxBleClient
            .scanBleDevices(scanSettings, scanFilter)
    }

    fun changeWriteType() {
        val disposable = checkT4ConnObservable(macForAuth)
            .firstOrError()
            .flatMap {
                // setWriteType(1) changes the discovered characteristic object, and 1 is the
                // platform's WRITE_TYPE_NO_RESPONSE value.
                it.discoverServices()
                    .flatMap { services -> services.getCharacteristic(uuidA).doOnSuccess { characteristic -> characteristic.setWriteType(1) } }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "changeCharacteristicWriteType error: $it") },
                onSuccess = { Log.i(tag, "changeCharacteristicWriteType Response: $it") })
        compositeDisposable.add(disposable)
    }

    fun setWifiSettings(ssidName: String, pass: String?) {

        // Both branches write the SSID, then the password field, then code700800, each step
        // waiting for the previous write to succeed. Any failed write stops the chain, and the
        // success log shows only the last write.
        when (pass) {
            null -> {
                // With no password, the password step sends code7007 followed by zeroCode as raw
                // hex instead of a built packet.
                val disposable = checkT4ConnObservable(macForAuth)
                    .firstOrError()
                    .flatMap { conn ->
                        conn.writeCharacteristic(
                            uuidA,
                            StationUtil.buildPacket(code7005, ssidName))
                            .flatMap { conn.writeCharacteristic(uuidA, HexString.hexToBytes("${code7007}${zeroCode}")) }
                            .flatMap { conn.writeCharacteristic(uuidA, HexString.hexToBytes(code700800)) }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { Log.e(tag, "Set Wifi Settings error: $it") },
                        onSuccess = {
                            Log.i(tag, "Set Wifi Settings Response: ${HexString.bytesToHex(it)}")
                        })
                compositeDisposable.add(disposable)
            }
            else -> {
                val disposable = checkT4ConnObservable(macForAuth)
                    .firstOrError()
                    .flatMap { conn ->
                        conn.writeCharacteristic(
                            uuidA,
                            StationUtil.buildPacket(code7005, ssidName))
                            .flatMap {
                                conn.writeCharacteristic(
                                    uuidA,
                                    StationUtil.buildPacket(code7007, pass))
                            }
                            .flatMap {
                                conn.writeCharacteristic(
                                    uuidA,
                                    HexString.hexToBytes(code700800))
                            }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { Log.e(tag, "Set Wifi Settings error: $it") },
                        onSuccess = {
                            Log.i(tag, "Set Wifi Settings Response: ${HexString.bytesToHex(it)}")
                        })
                compositeDisposable.add(disposable)
            }
        }
    }

    private fun registerNotification(macAddress: String, characteristicUuid: UUID) {
        // setupNotification emits an inner stream of values, and the second flatMap flattens it so
        // each notification reaches handleResponse on the main thread.
        val connDisposable = checkT4ConnObservable(macAddress)
            .flatMap { rxBleConnection -> rxBleConnection.setupNotification(characteristicUuid) }
            .flatMap { it }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { Log.e(tag, it.toString()) },
                onNext = {
                    Log.i(tag, HexString.bytesToHex(it))
                    handleResponse(it)
                })

        compositeDisposable.add(connDisposable)
    }

    private fun writeT4Command(stationMac: String, arr: ByteArray) {
        // flatMapSingle writes once for each connection the shared stream emits, including the
        // replayed current one.
        val connDisposable = checkT4ConnObservable(stationMac)
            .flatMapSingle { conn -> conn.writeCharacteristic(uuidA, arr) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(tag, "T4 write error: $it") },
                onNext = { Log.i(tag, "T4 write characteristic ok: ${HexString.bytesToHex(it)}") })
        compositeDisposable.add(connDisposable)
    }

    fun clearConnections() {
        // The next checkT4ConnObservable call for any MAC then opens a new connection. Commands
        // that look up deviceMap need another scan first.
        connMap.clear()
        deviceMap.clear()
    }

    fun sendCommand(macAddress: String, iCmd: String, seqNo: String) {
        // The plaintext holds, in order: ASCII typeT, codeOne, the command, the sequence number,
        // the zero fill and the device-name suffix decoded from hex. A checksum byte over all of
        // them is then appended.
        var result = typeT.toByteArray(Charsets.US_ASCII)
        result += HexString.hexToBytes(codeOne) +
                HexString.hexToBytes(iCmd) +
                HexString.hexToBytes(seqNo) +
                HexString.hexToBytes(zeroFill8) +
                HexString.hexToBytes(deviceMap[macAddress]!!.name!!.substring(packetLength))

        result += computeChecksum(result)

        // Only the length of the decoded stationIVSet is used. The IV bytes themselves are random
        // and new for each command.
        val iv = ByteArray(HexString.hexToBytes(stationIVSet).size)
        SecureRandom().nextBytes(iv)

        // The sent frame is the code2001 header, then the ciphertext, then the IV at the end.
        result =
            (HexString.hexToBytes(code2001) + AesCipher.encrypt(result,
                HexString.hexToBytes(StationAESKey),
                iv)) + iv

        writeT4Command(macAddress, result)
    }
}

/*
 * Runs an over-the-air firmware upgrade of a Bluetooth LE device: it obtains a shared connection,
 * listens for notifications, sends encrypted secure requests, then streams a firmware file in
 * indexed 16-byte blocks. Control is driven mainly by handleNotification, whose replies (unlock,
 * block 0 request, resync, result) trigger the next step. Every subscription and timer goes into
 * one CompositeDisposable, so cancelUpgrade can stop the whole flow at once. Callers must provide
 * the connection (setConnectionObservable or scanForMac), the device (setTracMo) and notifications
 * (subscribeNotifications), then call checkBatteryAndStart. Outcomes reach callers through three
 * public subjects.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.common.primitives.Bytes
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.bluetooth.TracMo
import com.norterix.tracmo.constant.AudioConstants
import com.norterix.tracmo.constant.BleUuids.batteryLevelUuid
import com.norterix.tracmo.constant.BleUuids.characteristicFfc1Uuid
import com.norterix.tracmo.constant.BleUuids.characteristicFfc2Uuid
import com.norterix.tracmo.constant.BleUuids.vendorUuid01
import com.norterix.tracmo.constant.BleUuids.vendorUuid02
import com.norterix.tracmo.events.FirmwareEvent
import com.norterix.tracmo.events.UpdateState
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.VersionVO
import io.reactivex.Observable
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds the state of one upgrade at a time; the lateinit fields below throw
 * UninitializedPropertyAccessException if read before the step that sets them has run.
 */
class FwUpgradeRepository(ctx: Context) {
    /**
     * Cleared, not disposed, by cancelUpgrade and scanForMac, so it can keep collecting
     * subscriptions for a later attempt.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Feeds takeUntil on the connection built in connectG3, so an emission here ends that
     * connection stream.
     */
    private val disconnectTriggerSubject: PublishSubject<Boolean> by lazy { PublishSubject.create<Boolean>() }
    /**
     * Carries error and terminal states (Ready, Busy, Failed, Idle) to the caller.
     */
    val fwExceptionSubject: PublishSubject<UpdateState> by lazy { PublishSubject.create<UpdateState>() }
    /**
     * Carries flow events: connection ready, version check results, low battery and success.
     */
    val fwBleSubject: PublishSubject<FirmwareEvent> by lazy { PublishSubject.create<FirmwareEvent>() }
    /**
     * Percent of blocks written, from 0 to 100; 100 is only emitted by the timer after the last
     * block.
     */
    val oadProgressSubject: PublishSubject<Int> by lazy { PublishSubject.create<Int>() }
    // The delayed reconnect steps; cancelUpgrade removes those still waiting.
    private val delayHandler = Handler(Looper.getMainLooper())

    /**
     * Set by connectG3 or setConnectionObservable; every read, write and notification subscription
     * uses this shared stream.
     */
    private lateinit var g3ConnObservable: io.reactivex.Observable<RxBleConnection>
    /**
     * Supplies bdAddress for the reconnect scan and major_minor for every secure request.
     */
    private lateinit var tracMoDevice: TracMo
    private lateinit var oadFileByteArray: ByteArray
    private lateinit var oadFilePath: String
    /**
     * Output of prepareOadBlocks: one packet per 16-byte chunk, each prefixed with its two-byte
     * index.
     */
    private lateinit var oadReadyForSend: List<ArrayList<Byte>>
    /**
     * Set only by the "0607" notification, which must arrive before checkBatteryAndStart or
     * startWritingBlocks reads it.
     */
    private lateinit var g3Version: String
    private lateinit var apiResponseVersion: String
    private lateinit var g3TargetVersion: String
    /**
     * The 90-second expiry started by an unlock "00" reply; a "02" reply disposes it so the
     * upgrade can go on.
     */
    private var unlockTimeoutDisposable: Disposable? = null
    /**
     * Held so a resync can dispose the running block loop before it starts a new one.
     */
    private var writeDisposable: Disposable? = null
    /**
     * Number of firmware packets; the divisor for progress and the end of the write loop.
     */
    private var blockCount = 0
    /**
     * Set true just before the post-unlock rescan; connectG3 then resumes the flow rather than
     * reporting a fresh connection, and connection errors become BusyState.
     */
    private var reconnecting = false



    /**
     * Builds the 16-byte image header written to FFC1 before any block; buf needs at least 8
     * bytes, because bytes 0, 1, 6 and 7 are read.
     */
    class OadMetaData(buf: ByteArray, length: Int) {
        private var blockCount = 0
        private val imageId = ShortArray(2)
        private val imageVersion = IntArray(2)
        private val padding = ByteArray(4)
        private var blockCounter: Short = 0
        private var pageNumber: Short = 0
        private var flags: Byte = 0
        private var lastBlock: Short = 0

        init {
            blockCount = length
            blockCount = length / 4
            blockCounter = 0

            padding[3] = 'E'.toByte()
            padding[2] = 'E'.toByte()
            padding[1] = 'E'.toByte()
            padding[0] = 'E'.toByte()

            pageNumber = 0
            flags = 1

            imageId[0] = buf[0].toShort()
            imageId[1] = buf[1].toShort()
            imageVersion[0] = buf[6].toInt()
            imageVersion[1] = buf[7].toInt()

            // 0xFFFF fills header offsets 2 and 3 through the lowByte and highByte helpers.
            lastBlock = (0xFFFF).toShort()
        }

        /**
         * Layout: image id at 0-1, lastBlock at 2-3, blockCounter at 4-5, image version at 6-7,
         * padding at 8-11, page number at 12-13, flags at 14 and 0xFF at 15.
         */
        fun toBytes(): ByteArray {
            var byteArray: ByteArray = ByteArray(16)
            byteArray[0x00] = TracMoUtils.lowByte(imageId[0].toInt())
            byteArray[0x01] = TracMoUtils.lowByte(imageId[1].toInt())
            byteArray[0x02] = TracMoUtils.lowByte(lastBlock.toInt())
            byteArray[0x03] = TracMoUtils.highByte(lastBlock.toInt())
            byteArray[0x04] = TracMoUtils.lowByte(blockCounter.toInt())
            byteArray[0x05] = TracMoUtils.highByte(blockCounter.toInt())
            byteArray[0x06] = TracMoUtils.lowByte(imageVersion[0])
            byteArray[0x07] = TracMoUtils.lowByte(imageVersion[1])
            byteArray[0x08] = padding[0]
            byteArray[0x09] = padding[0]
            byteArray[0x0A] = padding[0]
            byteArray[0x0B] = padding[0]
            byteArray[0x0C] = TracMoUtils.lowByte(pageNumber.toInt())
            byteArray[0x0D] = TracMoUtils.highByte(pageNumber.toInt())
            byteArray[0x0E] = flags
            byteArray[0x0F] = 0xFF.toByte()
            return byteArray
        }
    }

    /**
     * The trigger fires first so takeUntil can end the connection before clear disposes every
     * subscription and timer; the handler purge then drops any pending delayed reconnect or unlock
     * step.
     */
    fun cancelUpgrade() {
        disconnectTriggerSubject.onNext(true) //triggers g3 disconnect
        compositeDisposable.clear()
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The stream is cold; nothing connects until something subscribes to g3ConnObservable.
     */
    private fun connectG3(g3Mac: String) {
        val autoConnect = false
        g3ConnObservable = TracMoApplication.rxBleClient.getBleDevice(g3Mac)
            .establishConnection(autoConnect)
            .doOnNext(LogConnectionConsumer)
            .doOnError {
                Log.e(TAG, "G3 Conn Err: " + it)
                if (reconnecting) {
                    fwExceptionSubject.onNext(UpdateState.BusyState)
                }
            }
            .takeUntil(disconnectTriggerSubject)
            .compose(ReplayingShare.instance())
        // On a first connection the caller is told it is ready; after the rescan the flow resumes
        // by itself.
        if (!reconnecting) {
            fwBleSubject.onNext(FirmwareEvent.FwNoneEvent)
        } else {
            // The new connection needs its notifications set up again, using the version stored by
            // the earlier subscribeNotifications call.
            subscribeNotifications(vendorUuid02, apiResponseVersion)
            // Waits 10 seconds after reconnecting before sending the "02" unlock request.
            delayHandler.postDelayed({
                Log.i(TAG, "Reconnected, send Unlock OAD")
                sendSecureRequest("02")
            }, 10000)
        }
    }

    /**
     * Reconnect scan used after the unlock step; unlike scanForMac it leaves compositeDisposable
     * uncleared, so the waiting subscriptions stay alive.
     */
    private fun scanForDevice(g3Mac: String) {
        val settings = ScanSettings.Builder()
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        val filter = ScanFilter.Builder()
            .setDeviceAddress(g3Mac)
            .build()
        // take(1) connects on the first matching advertisement; if none arrives in 90 seconds the
        // error branch reports ReadyState, and other scan errors report BusyState.
        val d = TracMoApplication.rxBleClient.scanBleDevices(settings, filter)
            .timeout(90, TimeUnit.SECONDS)
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {connectG3(g3Mac)},
                {
                    Log.i(TAG, it.toString())
                    if (it is TimeoutException) {
                        fwExceptionSubject.onNext(UpdateState.ReadyState)
                    } else {
                        fwExceptionSubject.onNext(UpdateState.BusyState)
                    }
                }
            )
        compositeDisposable.add(d)
    }

    /**
     * Starts a fresh attempt: clears earlier subscriptions, scans for the given address, then
     * connects through connectG3 on the main thread.
     */
    fun scanForMac(macAdd: String) {
        compositeDisposable.clear()
        val d = TracMoApplication.rxBleClient.scanBleDevices(
            ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            ScanFilter.Builder()
                .setDeviceAddress(macAdd)
                .build()
        )
            .timeout(90, TimeUnit.SECONDS)
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {connectG3(macAdd)},
                {
                    Log.i(TAG, it.toString())
                    if (it is TimeoutException) {
                        fwExceptionSubject.onNext(UpdateState.ReadyState)
                    } else {
                        fwExceptionSubject.onNext(UpdateState.BusyState)
                    }
                }
            )
        compositeDisposable.add(d)
    }

    /**
     * Reads the whole file into memory, since prepareOadBlocks later chunks the same array, and
     * then writes the header to FFC1.
     */
    private fun loadOadFile(filePath: String) {
        val file_dat = File(filePath)
        oadFileByteArray = IOUtils.toByteArray(FileInputStream(file_dat))
        val metaData = OadMetaData(oadFileByteArray, oadFileByteArray.size)
        Log.i(TAG, "Meta Data Size: " + oadFileByteArray.size)
        writeG3Command(metaData.toBytes(), characteristicFfc1Uuid)
    }

    /**
     * Reads the battery characteristic once for each connection the shared stream emits.
     */
    private object ReadBatteryFunction : Function<RxBleConnection, SingleSource<ByteArray>> {
        @Throws(Exception::class)
        override fun apply(conn: RxBleConnection): SingleSource<ByteArray> {
            return conn.readCharacteristic(batteryLevelUuid)
        }
    }

    /**
     * Identity function: setupNotification emits an Observable of notifications, and flatMap with
     * this flattens it into the bytes themselves.
     */
    private object NotificationPassThrough : Function<Observable<ByteArray>, Observable<ByteArray>> {
        @Throws(Exception::class)
        override fun apply(notificationObservable: Observable<ByteArray>): Observable<ByteArray> {
            return notificationObservable
        }
    }

    private object LogConnectionConsumer : Consumer<RxBleConnection> {
        @Throws(Exception::class)
        override fun accept(connection: RxBleConnection) {
            Log.i(TAG, "RxBleConnection Getted " + connection)
        }
    }

    private object LogErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            Log.e(TAG, throwable.toString())
        }
    }

    /**
     * Must be called before any secure request, which reads major_minor from this device.
     */
    fun setTracMo(tracMo: TracMo) {
        this.tracMoDevice = tracMo
    }

    /**
     * Reuses a connection opened elsewhere instead of scanning, and signals readiness just as
     * connectG3 does.
     */
    fun setConnectionObservable(connObservable: Observable<RxBleConnection>) {
        g3ConnObservable = connObservable
        fwBleSubject.onNext(FirmwareEvent.FwNoneEvent)
    }

    /**
     * Stores apiResponseVersion for the reconnect path; each notification is logged and passed to
     * handleNotification on the main thread, and errors are only logged.
     */
    fun subscribeNotifications(notifyType: UUID, apiResponseVersion: String) {
        this.apiResponseVersion = apiResponseVersion
        // subscribed on the caller's thread, so the notifications are set up before a write that follows
        val tracMoConnection: io.reactivex.disposables.Disposable = g3ConnObservable
            .flatMap { rxBleConnection -> rxBleConnection.setupNotification(notifyType) }
            .flatMap(NotificationPassThrough)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bytes ->
                    Log.i(TAG, HexString.hexStringFromBytes(bytes))
                    handleNotification(bytes, apiResponseVersion)
                },
                LogErrorConsumer
            )
        compositeDisposable.add(tracMoConnection)
    }

    /**
     * Frame order: magic, device id constant, command, token, target version (zero bytes when
     * majorMinor is null), device major_minor, filler, then a checksum over all preceding parts;
     * the frame is AES-ECB encrypted and prefixed with SR_HEADER.
     */
    private fun sendSecureRequest(command: String? = null, majorMinor: String? = null) {
        val startFrame = AudioConstants.SR_MAGIC.toByteArray()
        val deviceId = AudioConstants.SR_MAC_LENGTH
        val command = HexString.hexToBytes(command ?: "")
        val expectedVersion = AudioConstants.SR_TOKEN
        val targetVersion = HexString.hexToBytes(majorMinor ?: "00000000")
        val soVersion = HexString.hexToBytes(tracMoDevice.major_minor)
        val filler = AudioConstants.SR_LED_BRIGHTNESS
        val checkSum = TracMoUtils.checksum(Bytes.concat(
                startFrame,
                deviceId,
                command,
                expectedVersion,
                targetVersion,
                soVersion,
                filler))
        val rawData = startFrame + deviceId + command + expectedVersion + targetVersion + soVersion + filler + checkSum
        Log.i(TAG, "SR Before Encrypted: " + HexString.hexStringFromBytes(rawData))
        val encryptedData = AesEcbCipher.encrypt(rawData, AudioConstants.SR_KEY)
        val apiRequest = AudioConstants.SR_HEADER + encryptedData
        // No uuid is passed, so the request goes to vendorUuid01.
        writeG3Command(apiRequest)
    }

    /**
     * Each call opens its own subscription on the shared connection; write errors are only logged
     * and never reach the subjects.
     */
    fun writeG3Command(cmd: ByteArray, uuid: UUID? = null) {
        val writeDisposable: Disposable =
            g3ConnObservable.flatMapSingle { rxBleConnection: RxBleConnection ->
                rxBleConnection.writeCharacteristic(
                    uuid ?: vendorUuid01,
                    cmd
                )
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { Log.e(TAG, "G3 write error: $it") },
                    onNext = { byteArrayResult ->
                        Log.i(TAG, "G3 write characteristic ok: " + HexString.hexStringFromBytes(byteArrayResult))
                    }
                )
        // Stays in compositeDisposable until it is cleared, so cancelUpgrade also stops pending
        // writes.
        compositeDisposable.add(writeDisposable)
    }

    /**
     * The first two bytes, as hex, select the operation; under "0A01" the third byte is a response
     * code, and some codes read further fields.
     */
    private fun handleNotification(bytes: ByteArray, version: String) {
        val operation = HexString.hexStringFromBytes(bytes.copyOf(2))
        when (operation) {
            "0A01" -> {
                val responseCode = HexString.hexStringFromBytes(bytes.slice(2..2).toByteArray())
                when (responseCode) {
                    "00" -> {
                        Log.i(TAG, "Unlock with connection")
                        // If no "02" reply arrives within 90 seconds, the upgrade is cancelled and
                        // FailedState is sent.
                        unlockTimeoutDisposable = Observable.timer(90, TimeUnit.SECONDS)
                            .subscribe { _: Long ->
                                cancelUpgrade() // FIRMWARE REQUEST EXPIRED
                                fwExceptionSubject.onNext(UpdateState.FailedState)
                            }
                        compositeDisposable.add(unlockTimeoutDisposable!!)
                    }
                    "02" -> {
                        unlockTimeoutDisposable?.dispose()
                        // Reply layout: interval in bytes 3-4, latency in byte 5, timeout in bytes
                        // 6-7.
                        val interval = TracMoUtils.bytesToShortLE(bytes.slice(3..4).toByteArray())
                        val latency = bytes.slice(5..5).toByteArray()[0]
                        val timeOut = TracMoUtils.bytesToShortLE(bytes.slice(6..7).toByteArray())
                        Log.i(TAG, "interval: " + interval + ", latency: " + latency + ", timeOut: " + timeOut)
                        // Only intervals from 20 to 40 go on: 30 loads the file, while 45 or 15
                        // cancels with FailedState.
                        if (interval < 20 || interval > 40) {
                            cancelUpgrade()
                            fwExceptionSubject.onNext(UpdateState.FailedState)
                            return
                        }
                        loadOadFile(oadFilePath)
                    }
                    "08" -> {
                        Log.i(TAG, "OAD Request Block 0")
                        // Waits 3 seconds after the block 0 request before building and streaming
                        // all blocks.
                        val oadMetaTimer = Observable.timer(3L, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onNext = {
                                    prepareOadBlocks()
                                }
                            )
                        compositeDisposable.add(oadMetaTimer)
                    }
                    "06" -> {
                        // The device names the block to restart from; startWritingBlocks ends the
                        // running loop and resends from that block to the end.
                        val blockRequested = TracMoUtils.bytesToShortLE(bytes.slice(3..4).toByteArray())
                        Log.i(TAG, "OAD ReSync Block $blockRequested")
                        startWritingBlocks(blockRequested)
                    }
                    "" -> {
                        Log.i(TAG, "OAD External Flash Error")
                        cancelUpgrade()
                        fwExceptionSubject.onNext(UpdateState.IdleState)
                    }
                    "09" -> {
                        Log.i(TAG, "Factory OAD Successful")
                        sendSecureRequest("02")
                    }
                    "05" -> when (HexString.hexStringFromBytes(bytes.slice(3..3).toByteArray())) {
                        "00" -> {
                            cancelUpgrade()
                            fwBleSubject.onNext(FirmwareEvent.FwUpgradeSuccessEvent(version))
                            Log.i(TAG, "OAD Successful")
                        }
                        "01" -> {
                            fwExceptionSubject.onNext(UpdateState.FailedState)
                        }
                        "02" -> {
                            fwExceptionSubject.onNext(UpdateState.FailedState)
                        }
                    }
                }
            }
            "0607" -> {
                // The version text runs from byte 2 up to but not including the last byte.
                g3Version = String(bytes.copyOfRange(2, bytes.size - 1))
                // Saved for the downgrade check in checkBatteryAndStart.
                g3TargetVersion = version
                Log.i(TAG, "g3Version: " + this.g3Version)
                if (g3Version == version) {
                    fwBleSubject.onNext(FirmwareEvent.FwVersionEqualEvent(g3Version))
                } else {
                    fwBleSubject.onNext(FirmwareEvent.FwFailureEvent)
                }
            }
        }
    }

    /**
     * The first byte of the battery reading is the level; only a level above 25 continues, and
     * lower levels emit FwCheckEvent.
     */
    fun checkBatteryAndStart(oadFilePath: String) {
        this.oadFilePath = oadFilePath
        val batteryDisposable = g3ConnObservable.flatMapSingle(ReadBatteryFunction)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    val batteryLevelInt = it.get(0).toInt()
                    Log.i(TAG, "Battery Level: $batteryLevelInt")
                    if (batteryLevelInt > 25) {
                        // Needs g3Version and g3TargetVersion from a "0607" notification first.
                        val currentG3WireVersion = VersionVO(g3Version)
                        var wireVersion = VersionVO("3.08.00")
                        var previousWireVersion = VersionVO("3.07.00")
                        val targetWireVersion = VersionVO(g3TargetVersion)
                        // versions starting with "0." use their own thresholds
                        if (g3Version.startsWith("0.")) {
                            wireVersion = VersionVO("0.08.00")
                            previousWireVersion = VersionVO("0.07.00")
                        }
                        // At or above the threshold, the first request is sent and after 20
                        // seconds a rescan runs with reconnecting set, so connectG3 resubscribes
                        // and sends "02" ten seconds later.
                        if (currentG3WireVersion >= wireVersion) {
                            val macAddress = tracMoDevice.bdAddress
                            sendSecureRequest("")
                            delayHandler.postDelayed( {
                                reconnecting = true
                                scanForDevice(macAddress)
                            }, 20000)
                        } else if(currentG3WireVersion > previousWireVersion && targetWireVersion == previousWireVersion) {
                            sendSecureRequest("09")
                        } else {
                            sendSecureRequest("02")
                        }
                    } else {
                        fwBleSubject.onNext(FirmwareEvent.FwCheckEvent)
                    }
                }
            )
        compositeDisposable.add(batteryDisposable)
    }

    /**
     * Example: a 4100-byte file gives 257 packets, 256 of 18 bytes and a last one of 6 bytes (2
     * index bytes plus the 4 left over).
     */
    private fun prepareOadBlocks() {
        val oadBlocks = oadFileByteArray.asList().chunked(16)
        val oadSendList = ArrayList<ArrayList<Byte>>()
        oadBlocks.forEachIndexed { index: Int, blocks: List<Byte> ->
            val oadPacket = ArrayList<Byte>()
            // The index is split into two bytes, so index 256 goes through lowByte and highByte.
            oadPacket.add(TracMoUtils.lowByte(index))
            oadPacket.add(TracMoUtils.highByte(index))
            for (block in blocks) {
                oadPacket.add(block)
            }
            oadSendList.add(oadPacket)
        }
        oadReadyForSend = oadSendList
        blockCount = oadReadyForSend.size
        Log.i(TAG, "nBlocks: $blockCount")
        startWritingBlocks()
    }

    /**
     * blockPos is 0 for a full run or the block a resync asks for; disposing first keeps two loops
     * from writing at once.
     */
    private fun startWritingBlocks(blockPos: Int = 0) {
        writeDisposable?.dispose()
        // One packet every 30 ms, starting at once; take stops after the remaining count, e.g.
        // blockCount 257 from block 200 writes blocks 200 to 256 in 57 ticks.
        writeDisposable = Observable.interval(0L, 30, TimeUnit.MILLISECONDS)
            .take((blockCount - blockPos).toLong())
            .subscribeBy(
                onComplete = {
                    val g3VersionNumbers = g3Version.split(".")
                    if(g3VersionNumbers[1] == "06" && g3VersionNumbers[2] == "19") {
                        cancelUpgrade()
                    }
                    Observable.timer(13, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onNext = { oadProgressSubject.onNext(100) }
                        )
                },
                onNext = { pos ->
                    val oadWriteBlock = pos.toInt() + blockPos
                    writeG3Command(oadReadyForSend[oadWriteBlock].toByteArray(), characteristicFfc2Uuid)
                    Log.i(TAG, "Block $oadWriteBlock has been written")
                    oadProgressSubject.onNext(oadWriteBlock * 100 / blockCount)
                }
            )
        compositeDisposable.add(writeDisposable!!)
    }

    companion object {
        private val TAG = FwUpgradeRepository::class.java.simpleName
    }
}

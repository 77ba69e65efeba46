/*
 * Drives a Bluetooth LE tag through RxAndroidBle. It finds the tag by scanning or by reusing a
 * link already known to TracManager, then broadcasts the tag's MAC and name, listens for
 * notifications and writes commands. Connections are cached per MAC and shared, so reads, writes
 * and notifications on one MAC ride one link until disconnect() ends it. Incoming notifications
 * are routed by their first two bytes, and the OAD ones move the update forward: header first,
 * then timed block writes, with progress on oadProgressSubject. macForAuthentication and
 * deviceFullName must be set before any method that reads them, or the lateinit access throws.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.common.primitives.Bytes
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.norterix.tracmo.BrandKeys
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.bluetooth.TracManager
import com.norterix.tracmo.constant.AudioConstants
import com.norterix.tracmo.constant.BleUuids
import com.norterix.tracmo.constant.BleUuids.batteryLevelUuid
import com.norterix.tracmo.constant.BleUuids.characteristicFfc1Uuid
import com.norterix.tracmo.constant.BleUuids.characteristicFfc2Uuid
import com.norterix.tracmo.constant.findMainInfo
import com.norterix.tracmo.constant.prefixDeviceId
import com.norterix.tracmo.constant.stripColons
import com.norterix.tracmo.constant.BleUuids.vendorUuid01
import com.norterix.tracmo.constant.BleUuids.vendorUuid02
import com.norterix.tracmo.constant.BleUuids.vendorUuid03
import com.norterix.tracmo.event.Packet
import com.norterix.tracmo.util.TracMoUtils.bytesToShortLE
import com.norterix.tracmo.util.TracMoUtils.getMessageLength
import com.norterix.tracmo.util.TracMoUtils.highByte
import com.norterix.tracmo.util.TracMoUtils.lowByte
import com.norterix.tracmo.valueObjects.G3Exceptions
import com.norterix.tracmo.valueObjects.MainInfo
import de.greenrobot.event.EventBus
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.apache.commons.io.IOUtils
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

class G3BLERepository(private val ctx: Context) {
    private val logTag = G3BLERepository::class.java.simpleName
    /**
     * Holds every subscription this class starts except the final 13-second progress timer;
     * disconnect() clears it, which disposes them but leaves the container usable.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Emitting here completes every connection observable built by createConnection, through its
     * takeUntil; links taken from TracManager do not listen to it.
     */
    private val disconnectSubject = PublishSubject.create<Boolean>()
    /**
     * Carries OAD progress as a percentage: fractional values while blocks are written, then 100.0
     * once the post-write timer fires.
     */
    val oadProgressSubject: PublishSubject<Double> by lazy { PublishSubject.create<Double>() }
    /**
     * MAC string to shared connection observable; getConnection fills it and reads it first, so a
     * MAC is connected at most once through this class.
     */
    private val connMap: HashMap<String, Observable<RxBleConnection>> by lazy { HashMap<String, Observable<RxBleConnection>>() }
    private val deviceMap: HashMap<String, RxBleDevice> by lazy { HashMap<String, RxBleDevice>() }

    /**
     * Set by initScan, connectOrScan or setDeviceInfo; OAD writes, notifications and the sensor
     * MAC check all use it.
     */
    private lateinit var macForAuthentication: String
    private lateinit var deviceFullName: String
    /**
     * Assigned only when a 0607 notification arrives; oadWriteBlocks reads it on completion, so
     * the version must have been received before an update finishes.
     */
    private lateinit var g3Version: String
    private lateinit var oadFileByteArray: ByteArray

    /**
     * Built by oadWriteBlocks: one list per block, holding the two-byte index followed by the
     * image bytes.
     */
    private lateinit var oadReadyForSend: List<ArrayList<Byte>>
    private var oadFileSize: Int = 0

    // OAD image header sent as meta data before the image blocks
    class OadImageHeader(buf: ByteArray, fileSize: Int) {
        private var headerFlag: Byte = 1
        private var reservedWord: Short = 0xFFFF.toShort()
        private var blockIndex: Short = 0
        private var numBlocks: Int = fileSize / 4
        private val imageId = ShortArray(2)
        private val imageVersion = IntArray(2)
        private var padding = ByteArray(4)
        private var progressFlag: Short = 0

        init {
            // Every byte becomes 69, but toBytes only copies padding[0], into header bytes 8 to
            // 11.
            padding.fill(69)
        }

        /**
         * Copies image bytes 0, 1, 6 and 7 into the header, so the image must be at least 8 bytes
         * long or this throws.
         */
        init {
            imageId[0] = buf[0].toShort()
            imageId[1] = buf[1].toShort()
            imageVersion[0] = buf[6].toInt()
            imageVersion[1] = buf[7].toInt()
        }

        /**
         * Lays out a 16-byte header: id bytes at 0–1, reserved word at 2–3, block index at 4–5,
         * version at 6–7, padding at 8–11, progress flag at 12–13, then the header flag and 0xFF.
         * Each 16-bit field is written as lowByte, then highByte. With the defaults, bytes 2–3
         * come from 0xFFFF and bytes 4–5 from 0.
         */
        fun toBytes(): ByteArray {
            val hdr = ByteArray(16)
            hdr[0] = lowByte(imageId[0].toInt())
            hdr[1] = lowByte(imageId[1].toInt())
            hdr[2] = lowByte(reservedWord.toInt())
            hdr[3] = highByte(reservedWord.toInt())
            hdr[4] = lowByte(blockIndex.toInt())
            hdr[5] = highByte(blockIndex.toInt())
            hdr[6] = lowByte(imageVersion[0])
            hdr[7] = lowByte(imageVersion[1])
            hdr[8] = padding[0]
            hdr[9] = padding[0]
            hdr[10] = padding[0]
            hdr[11] = padding[0]
            hdr[12] = lowByte(progressFlag.toInt())
            hdr[13] = highByte(progressFlag.toInt())
            hdr[14] = headerFlag
            hdr[15] = 0xFF.toByte()
            return hdr
        }
    }

    /**
     * Reads the whole firmware asset into memory and keeps the bytes and size for oadWriteBlocks,
     * then sends only the 16-byte header. The device answers with a 0A01/08 notification, which
     * starts the block writes.
     */
    private fun sendOadMetaData() {
        if (BrandKeys.brandKey == TracMoApp.flavorSuffix) {
            // no flavor-specific firmware selection
        }
        val localFile: InputStream = ctx.assets.open("firmware/")
        oadFileByteArray = IOUtils.toByteArray(localFile)

        oadFileSize = oadFileByteArray.size

        val imgHdr = OadImageHeader(oadFileByteArray, oadFileSize)
        Log.i(logTag, "Meta Data Size: ${oadFileSize}")
        // The header goes to FFC1, while the image blocks in oadWriteBlocks go to FFC2.
        writeG3Command(macForAuthentication, imgHdr.toBytes(), characteristicFfc1Uuid)
    }

    /**
     * Opens a direct link (establishConnection(false)). Any link error is reported once as
     * G3Disconnected, and emitting on disconnectSubject ends the link. ReplayingShare keeps one
     * upstream link for all subscribers and replays the current connection to late subscribers.
     * The link stays open while at least one subscriber remains.
     */
    private fun createConnection(macAddress: String): Observable<RxBleConnection> {
        val connectObservable: Observable<RxBleConnection> = TracMoApplication.rxBleClient.getBleDevice(macAddress)
            .establishConnection(false)
            .doOnNext { connection: RxBleConnection ->
                Log.i(logTag, "RxBleConnection Getted $connection")
            }
            .doOnError { throwable ->
                Log.e(logTag, "G3 Conn Err: $throwable")
                errorSubject.onNext(G3Exceptions.G3Disconnected)
            }
            .takeUntil(disconnectSubject)
            .compose(ReplayingShare.instance())

        // The link is cached before anyone subscribes; the BLE connection itself starts only on
        // the first subscription.
        connMap[macAddress] = connectObservable
        return connectObservable
    }

    private fun parseMainInfo(deviceID: String): MainInfo? {
        return findMainInfo(deviceID)
    }

    /**
     * Splits the image into 16-byte chunks and prefixes each with its index, so every write is 18
     * bytes except possibly the last. For example, a 100-byte image gives 7 blocks: six of 16
     * bytes and one of 4 bytes (6 × 16 + 4). The blocks are then written 30 ms apart.
     */
    private fun oadWriteBlocks() {
        val chunkSize = 16
        val oadBlocks = oadFileByteArray.asList().chunked(chunkSize)
        // each block is prefixed with its little-endian index
        oadReadyForSend = oadBlocks.mapIndexed { indexNo, blocks ->
            val sendBlock = java.util.ArrayList<Byte>()
            sendBlock.add(lowByte(indexNo))
            sendBlock.add(highByte(indexNo))
            sendBlock.addAll(blocks)
            sendBlock
        }

        val nBlocks = oadReadyForSend.size
        Log.i(logTag, "nBlocks: $nBlocks")
        // Emits 0 to nBlocks−1, starting at once and then every 30 ms; each value is used directly
        // as the index into oadReadyForSend.
        val blockWrite: Observable<Long> = Observable.interval(0, 30, TimeUnit.MILLISECONDS).take(nBlocks.toLong())
        compositeDisposable.add(
            blockWrite.subscribeBy(
                onNext = { timeStamp ->
                    writeG3Command(macForAuthentication, oadReadyForSend[timeStamp.toInt()].toByteArray(), characteristicFfc2Uuid)
                    Log.i(logTag, "Block ${timeStamp.toInt()} has been written")
                    oadProgressSubject.onNext(timeStamp.toInt() * 100.0 / nBlocks)
                },
                onComplete = {

                    // OTA cleanup

                    val versionSplit = g3Version.split(".")
                    if (versionSplit[1].equals("06") && versionSplit[2].equals("19")) {
                        // Runs only when the second and third dot-separated parts of the version
                        // are "06" and "19"; a version with fewer than three parts makes the split
                        // indexing throw.
                        disconnect()
                    }

                    val delay: Observable<Long> = Observable.timer(13, TimeUnit.SECONDS)
                    delay.subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy (
                            onNext = {
                                oadProgressSubject.onNext(100.0)
                            })
                }
            )
        )
    }

    /**
     * Takes the first matching advertisement, and take(1) then ends the scan. deviceID is not used
     * as an address filter here: it only has to appear in the advertised name. The chosen device
     * becomes the current target and is broadcast within this app's package.
     */
    fun initScan(deviceID: String?) {
        val scanObservable = scanBleDevices()
            .filter {
                prefix -> isMatchingScanResult(prefix, deviceID)
            }
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(
            scanObservable.subscribeBy(
                onNext = { scanResult ->
                    val device = scanResult.bleDevice
                    macForAuthentication = device.macAddress
                    deviceMap[macForAuthentication] = device
                    deviceFullName = deviceMap[macForAuthentication]!!.name!!
                    // broadcast G3 device info
                    val intent = Intent("BroadcastNewG3Mac")
                    intent.putExtra("macAddressOnG3", macForAuthentication)
                    intent.putExtra("G3DeviceName", deviceFullName)
                    intent.setPackage(ctx.packageName)
                    ctx.sendBroadcast(intent)
                },
                onError = { throwable ->
                    Log.e(logTag, "${throwable}")
                    errorSubject.onNext(G3Exceptions.G3ScanError)
                }
            )
        )
    }

    /**
     * If deviceID resolves to MainInfo whose MAC TracManager already holds a connection for, that
     * device is adopted without scanning, and its name comes from prefixDeviceId. A null deviceID,
     * or one with no live connection, falls back to initScan.
     */
    fun connectOrScan(deviceID: String?) {
        if (deviceID != null && parseMainInfo(deviceID)?.let { isDeviceConnected(it.macAddress) } == true) {
            macForAuthentication = parseMainInfo(deviceID)!!.macAddress
                val device = TracMoApplication.rxBleClient.getBleDevice(macForAuthentication)
                deviceMap[macForAuthentication] = device
                deviceFullName = prefixDeviceId(deviceID)!!
                // broadcast G3 device info
                val intent = Intent("BroadcastNewG3Mac")
                intent.putExtra("macAddressOnG3", macForAuthentication)
                intent.putExtra("G3DeviceName", deviceFullName)
                intent.setPackage(ctx.packageName)
                ctx.sendBroadcast(intent)

        } else {
            initScan(deviceID)
        }
    }

    /**
     * Uses the first two payload bytes, as hex, to choose the handler. copyOf(2) pads a shorter
     * payload with zeros, so a one-byte notification becomes "0000" and is ignored.
     */
    private fun handleNotification(bytes: ByteArray) {
        val cmdName = HexString.bytesToHex(bytes.copyOf(2))
        when (cmdName) {
            "0607" -> { // parse firmware version
                // The version text is the bytes from index 2 up to, but not including, the last
                // byte; an 8-byte payload yields bytes 2 to 6.
                val platform = bytes.copyOfRange(2, bytes.size-1)
                g3Version = String(platform)
                val intent = Intent("BroadcastG3FirmwareVersion")
                intent.putExtra("G3FirmwareVersion", g3Version)
                intent.setPackage(ctx.packageName)
                ctx.sendBroadcast(intent)
            }
            "1001" -> {
                val authKey = HexString.bytesToHex(AudioConstants.SR_KEY)
                val cipher = HexString.hexToBytes(authKey)
                // Decrypts everything after the two-byte command with the security-request key;
                // the reply is accepted only when its sequence number is 0000 and its embedded MAC
                // matches.
                val decryptText = AesEcbCipher.decrypt(bytes.copyOfRange(2, bytes.size), cipher)
                val seq = HexString.bytesToHex(decryptText.copyOfRange(3, 5))
                Log.i(logTag, "Seq No: $seq")
                if (seq == "0000") {
                    val realInfo = HexString.bytesToHex(decryptText)
                    // Hex characters 18 to 29 are plaintext bytes 9 to 14, a six-byte MAC. They
                    // are compared with the current MAC with its colons stripped.
                    val sensorMac = realInfo.substring(18, 30)
                    if (stripColons(macForAuthentication) == sensorMac) {
                        val intent = Intent("Broadcast_G3_SR_OK")
                        ctx.sendBroadcast(intent)
                    } else {
                        errorSubject.onNext(G3Exceptions.G3SRFail)
                    }
                } else {
                    errorSubject.onNext(G3Exceptions.G3SRFail)
                }
            }
            "0A01" -> {
                // The third byte gives the OAD stage: 00 is logged only, 02 sends the image
                // header, 08 starts the block writes and 05 carries the final status.
                val oadResponseType = HexString.bytesToHex(bytes.copyOfRange(2, 3))
                when (oadResponseType) {
                    "00" -> {
                        Log.i(logTag, "Unlock with connection")
                    }
                    "02" -> {
                        // These connection parameters are read little-endian and only logged; the
                        // header is sent whatever their values.
                        val connInterval = bytesToShortLE(bytes.copyOfRange(3, 5))
                        val slaveLatency = bytes.copyOfRange(5, 6)[0]
                        val supTimeOut = bytesToShortLE(bytes.copyOfRange(6, 8))
                        Log.i(logTag, "interval: $connInterval, latency: $slaveLatency, timeOut: $supTimeOut")

                        sendOadMetaData()
                    }
                    "08" -> {
                        Log.i(logTag, "OAD Request Block 0")
                        // Block writing starts 3 seconds after the request, on the main thread.
                        val resetObservable: Observable<Long> = Observable.timer(3, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                        compositeDisposable.add(
                            resetObservable.subscribeBy { oadWriteBlocks() }
                        )
                    }
                    "05" -> {
                        // The fourth byte is the final status: 01 and 02 report G3OADFail, 00
                        // disconnects, and any other value is ignored.
                        when (HexString.bytesToHex(bytes.copyOfRange(3, 4))) {
                            "01" -> {
                                errorSubject.onNext(G3Exceptions.G3OADFail)
                            }
                            "02" -> {
                                errorSubject.onNext(G3Exceptions.G3OADFail)
                            }
                            "00" -> {
                                disconnect()
                                Log.i(logTag, "OAD Successful")
                                return
                            }
                            else -> { }
                        }
                    }
                }
            }
            "0608" -> {
                // Wraps the raw payload with the current MAC and posts it on the default EventBus
                // for other components.
                val packet = Packet(macForAuthentication, 5)
                packet.data = bytes
                EventBus.getDefault().post(packet)
            }
            "0306" -> {
                // Only sub-type 21 is broadcast; the fourth byte is sent as a two-character hex
                // result.
                if (HexString.bytesToHex(bytes.copyOfRange(2, 3)) == "21") {
                    val intent = Intent("BroadcastG3AssignResponse")
                    intent.putExtra("G3AssignResponse", HexString.bytesToHex(bytes.copyOfRange(3, 4)))
                    intent.setPackage(ctx.packageName)
                    ctx.sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Reads the battery once for each connection the shared observable emits. The security request
     * goes to macForAuthentication, not to macAdd. A level of 25 or below reports G3OTABatteryLow
     * instead.
     */
    fun otaProcess(macAdd: String) {

        val connectionObservable = getConnection(macAdd)

        val indicationObservable = connectionObservable
            .flatMapSingle(OtaBatteryMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(
            indicationObservable.subscribeBy(
                onNext = { indicationBytes ->
                    val temp = indicationBytes[0]
                    Log.i(logTag, "Battery Level: $temp")
                    if (temp > 25) {
                        // Passes "02" as the expire-time hex, so the request carries one byte of
                        // value 2.
                        sendSecurityRequest(macForAuthentication, "02")
                    } else {
                        errorSubject.onNext(G3Exceptions.G3OTABatteryLow)
                    }
                }
            )
        )
    }

    /**
     * Accepts only 19-character names that start with BleUuids.deviceName or "CubiTagF1". When the
     * filter argument is not null, the name must also contain it, ignoring case. The parameter
     * shadows the field of the same name.
     */
    private fun isMatchingScanResult(scanResult: ScanResult, macForAuthentication: String?): Boolean {
        return !scanResult.scanRecord.deviceName.isNullOrBlank()
                && (scanResult.scanRecord.deviceName!!.length == 19)
                && (scanResult.scanRecord.deviceName!!.startsWith(BleUuids.deviceName) || scanResult.scanRecord.deviceName!!
            .startsWith(
                "CubiTagF1"
            ))
                && (macForAuthentication == null || scanResult.scanRecord.deviceName!!
            .contains(macForAuthentication, true))
    }

    /**
     * Lets a caller set the target device without scanning or a TracManager lookup.
     */
    fun setDeviceInfo(macAddress: String, fullname: String) {
        macForAuthentication = macAddress
        deviceFullName = fullname
    }

    private fun scanBleDevices(deviceID: String? = null): Observable<ScanResult> {
        val scanSettings = ScanSettings.Builder()
        // RxAndroidBle mirrors Android's constants, so 2 selects low-latency scanning and callback
        // type 1 reports every matching advertisement.
        scanSettings.setScanMode(2)
        scanSettings.setCallbackType(1)
        val builtScanSettings = scanSettings.build()

        // initScan never passes deviceID, so its scan is unfiltered and matching is left to
        // isMatchingScanResult.
        val scanFilter = if (deviceID == null) {
            ScanFilter.Builder().build()
        } else {
            val filter = ScanFilter.Builder()
            filter.setDeviceAddress(deviceID)
            filter.build()
        }
        return TracMoApplication.rxBleClient.scanBleDevices(builtScanSettings, scanFilter)
    }
    /**
     * Reads the battery characteristic and broadcasts its first byte as an Int within this app's
     * package.
     */
    fun checkBatteryLevel(macAdd: String) {
        val connectionObservable = getConnection(macAdd)
        val indicationObservable = connectionObservable
            .flatMapSingle(BatteryCheckMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(
            indicationObservable.subscribeBy(
                onNext = { indicationBytes ->
                    val temp = indicationBytes[0]
                    Log.i(logTag, "Battery Level: $temp")
                    // Broadcast G3 battery level
                    val intent = Intent("BroadcastG3BatteryLevel")
                    intent.putExtra("G3BatteryLevel", temp.toInt())
                    intent.setPackage(ctx.packageName)
                    ctx.sendBroadcast(intent)
                }
            )
        )
    }

    /**
     * Both subscriptions use macForAuthentication, so its value must be set first.
     */
    fun registerNotifications() {
        registerNotification(macForAuthentication, vendorUuid03)
        registerNotification(macForAuthentication, vendorUuid02)
    }

    /**
     * setupNotification emits an inner observable once notifications are enabled, and flatMap
     * merges its payloads. Any error reports BleNotificationError and ends that subscription.
     */
    private fun registerNotification(macAddr: String, uuid: UUID) {
        val connectionObservable = getConnection(macAddr)
        compositeDisposable.add(
            // subscribed on the caller's thread, so the notifications are set up before a write that follows
            connectionObservable
                .flatMap(NotificationSubscribeMapper(uuid))
                .flatMap(NotificationPassthrough)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { throwable ->
                        Log.e(logTag, throwable.toString())
                        errorSubject.onNext(G3Exceptions.BleNotificationError)
                    },
                    onNext = { notificationBytes ->
                        Log.i(logTag, HexString.bytesToHex(notificationBytes))
                        handleNotification(notificationBytes)
                    }
                )
        )
    }

    companion object {
        /**
         * Shared by every instance because it lives in the companion. As a PublishSubject it
         * replays nothing, so only subscribers already attached see an error.
         */
        val errorSubject: Subject<G3Exceptions> = PublishSubject.create()
    }

    /**
     * Checks only whether TracManager holds a connection observable for the address, not the live
     * radio state.
     */
    private fun isDeviceConnected(macAddress: String): Boolean {
        val device = TracManager.getInstance().getByBdAddress(macAddress)
        return (device?.connObservable != null)
    }

    /**
     * A null uuid means vendorUuid01. Each call opens its own subscription, but getConnection's
     * sharing puts all writes on one link. Failures are reported as G3WriteCommandError.
     */
    fun writeG3Command(macAddress: String, cmd: ByteArray, uuid: UUID? = null) {
        val cmdObservable = getConnection(macAddress)
        val writeObservable = cmdObservable
            .flatMapSingle(WriteCharacteristicMapper(uuid, cmd))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(writeObservable.subscribeBy(
            onError = { throwable ->
                Log.e(logTag, "G3 write error: $throwable")
                errorSubject.onNext(G3Exceptions.G3WriteCommandError)
            },
            onNext = {
                Log.i(logTag, "G3 write characteristic ok: ${HexString.bytesToHex(it)}")
            }
        ))
    }

    /**
     * The plaintext is: magic, MAC length, expire byte(s), token, gateway payload (four zero bytes
     * by default), device-name bytes, LED brightness and a one-byte checksum. It is AES-ECB
     * encrypted with the security-request key, prefixed with the header, and written to
     * vendorUuid01. deviceFullName must be hex after the length prefix that getMessageLength
     * measures.
     */
    fun sendSecurityRequest(macAddress: String, expireTimeHour: String? = null, extPayLoad: String? = null) {

        val constHex = AudioConstants.SR_MAGIC.toByteArray()
        val macLength = AudioConstants.SR_MAC_LENGTH
        val expireTime = HexString.hexToBytes(expireTimeHour ?: "00")
        val token = AudioConstants.SR_TOKEN
        val gwDevName = HexString.hexToBytes(extPayLoad ?: "00000000")
        val g3DeviceMac = deviceFullName
        val g3DeviceMacSplitIndex = getMessageLength(g3DeviceMac)
        val g3DeviceMacWithoutLength = g3DeviceMac.substring(g3DeviceMacSplitIndex)
        val g3DeviceName = HexString.hexToBytes(g3DeviceMacWithoutLength)
        val ledBrightness = AudioConstants.SR_LED_BRIGHTNESS
        val unSignedSrArr = Bytes.concat(
            constHex,
            macLength,
            expireTime,
            token,
            gwDevName,
            g3DeviceName,
            ledBrightness
        )
        // The checksum covers every field before it and is then appended as the last plaintext
        // byte.
        val checkSum = computeChecksum(unSignedSrArr)
        val toSignedSr = Bytes.concat(
            constHex,
            macLength,
            expireTime,
            token,
            gwDevName,
            g3DeviceName,
            ledBrightness,
            checkSum
        )
        Log.i(logTag, "SR Before Encrypted: ${toSignedSr.size} bytes")
        val key = AudioConstants.SR_KEY
        val encryptedCommand = AesEcbCipher.encrypt(toSignedSr, key)
        val srSendBytes = Bytes.concat(AudioConstants.SR_HEADER, encryptedCommand)

        writeG3Command(macAddress, srSendBytes)
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which equals the unsigned sum mod
     * 256. For 0x80 (−128) and 0x01 the total is −127, and masking gives 0x81.
     */
    private fun computeChecksum(src: ByteArray): ByteArray {
        var total: Int = 0
        for (elem in src) {
            total += elem
        }
        return byteArrayOf((total and 0xff).toByte())
    }

    /**
     * Ends links made by createConnection and disposes every tracked subscription, including
     * notifications. The subject is not completed, so later connections can still be ended the
     * same way.
     */
    fun disconnect() {
        disconnectSubject.onNext(true)
        compositeDisposable.clear()
    }

    /**
     * Looks first in connMap, then adopts and caches TracManager's observable for the address, and
     * only otherwise opens a new link. Repeat calls for one MAC return the same observable.
     */
    fun getConnection(macAddress: String): Observable<RxBleConnection> {
        val connObservable: Observable<RxBleConnection>
        if (connMap.containsKey(macAddress)) {
            connObservable = connMap[macAddress]!!
        } else {
            if (TracManager.getInstance().getByBdAddress(macAddress)?.connObservable != null) {
                connMap[macAddress] = TracManager.getInstance().getByBdAddress(macAddress).connObservable!!
                connObservable = connMap[macAddress]!!
            } else {
                connObservable = createConnection(macAddress)
            }
        }
        return connObservable
    }
}

/**
 * Writes cmd once for each connection emitted, to vendorUuid01 when no uuid is given.
 */
private class WriteCharacteristicMapper(val uuid: UUID?, val cmd: ByteArray) : Function<RxBleConnection, Single<ByteArray>> {
    override fun apply(conn: RxBleConnection): Single<ByteArray> {
        return conn.writeCharacteristic(uuid ?: vendorUuid01, cmd)
    }
}

private class NotificationSubscribeMapper(private val uuid: UUID) : Function<RxBleConnection, Observable<Observable<ByteArray>>> {
    override fun apply(rxBleConnection: RxBleConnection): Observable<Observable<ByteArray>> = rxBleConnection.setupNotification(uuid)
}

/**
 * Returns the notification stream unchanged.
 */
private object NotificationPassthrough : Function<Observable<ByteArray>, Observable<ByteArray>> {
    override fun apply(notificationObservable: Observable<ByteArray>): Observable<ByteArray> = validateNotifications(
        notificationObservable
    )

    fun validateNotifications(notificationObservable: Observable<ByteArray>): Observable<ByteArray> = notificationObservable
}

/**
 * Reads the battery characteristic once; the value is the first byte of the result.
 */
internal object OtaBatteryMapper : Function<RxBleConnection, Single<ByteArray>> {
    override fun apply(conn: RxBleConnection): Single<ByteArray> {
        return conn.readCharacteristic(batteryLevelUuid)
    }
}

internal object BatteryCheckMapper : Function<RxBleConnection, Single<ByteArray>> {
    override fun apply(conn: RxBleConnection): Single<ByteArray> {
        return conn.readCharacteristic(batteryLevelUuid)
    }
}

/*
 * Manages one BLE connection to a device, addressed by MAC, using RxAndroidBle and RxJava, and
 * reports events through a callback that takes a string tag and an optional value.
 * prepareForTracMoConn first tears down earlier subscriptions, then builds a shared connection
 * observable and subscribes to two notification streams on it. Battery reads and command writes
 * each take the current connection once. Every subscription goes into one CompositeDisposable, and
 * disconnectG3Rx ends the connection through a subject before clearing that container. Any call
 * made while connObservable is null does nothing.
 */
package com.norterix.tracmo.bluetooth

import android.util.Log
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleConnection
import com.norterix.tracmo.TracMoApplication
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.constant.BleUuids
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

open class TracMoRx {

    private val TAG = TracMoRx::class.java.simpleName;
    /**
     * clear() disposes the held subscriptions but leaves the container usable, so a later
     * prepareForTracMoConn can add to it again.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * PublishSubject does not replay, so an emission only ends connection chains that are already
     * subscribed; a connection built afterwards is unaffected.
     */
    private val disconnectTriggerSubject: PublishSubject<Boolean> by lazy { PublishSubject.create<Boolean>() }

    /**
     * Null before the first prepareForTracMoConn and after disconnectG3Rx; every caller uses safe
     * calls, so they skip their work while it is null.
     */
    var connObservable: Observable<RxBleConnection>? = null

    private fun getButtonDisposable(btnClickCallback: (Int) -> Unit) {

        // On error this resubscribes to whatever connObservable holds then, so a reconnect picks
        // up the new connection; btOffSubject ends the chain.
        val disposable = connObservable?.takeUntil(TracMoApplication.btOffSubject)
            ?.flatMap(ButtonNotificationSetup)
            ?.flatMap(NotificationPassthrough)
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(
                { btnInfo -> handleButtonInfo(btnInfo, btnClickCallback) },
                { throwable -> Log.e(TAG, "G3 button error: " + throwable, throwable)
                    getButtonDisposable(btnClickCallback) }
            )
        // disposable is null when connObservable was null, and then nothing is tracked.
        disposable?.let { compositeDisposable.add(it) }
    }

    private fun getCallbackDisposable(macAddress: String, g3Callback: (Any, Any?) -> Unit) {

        val disposable = connObservable?.takeUntil(TracMoApplication.btOffSubject)
                            ?.flatMap(G3NotificationSetup)
                            ?.doOnNext {
                                    Log.i(TAG, "Notification Callback Setup OK")
                                    // Reported once notifications on the G3 characteristic are
                                    // enabled, before any notification value arrives.
                                    g3Callback("discovery", null)
                            }
                            ?.flatMap(G3NotificationPassthrough)
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribe(
                                { callback -> handleG3Callback(callback, g3Callback) },
                                { throwable -> Log.e(TAG, "G3 callback error: " + throwable, throwable)
                                    getCallbackDisposable(macAddress, g3Callback) }
                            )

        disposable?.let { compositeDisposable.add(it) }
    }

    private fun handleButtonInfo(btnInfo: ByteArray, callback: (Int) -> Unit) {
        Log.i(TAG, HexString.bytesToHex(btnInfo))
        // Only the first byte counts, and Byte is signed, so a value of 0xFF reaches the callback
        // as -1.
        callback.invoke(btnInfo[0].toInt())
    }

    private fun handleG3Callback(callbackInfo: ByteArray, g3Callback: (Any, Any?) -> Unit) {
        Log.i(TAG, HexString.bytesToHex(callbackInfo))
        g3Callback.invoke("callback", callbackInfo)
    }

    /**
     * The trigger must fire before clear(): it completes the connection chain while that chain is
     * still subscribed, so DisconnectedAction reports "disconnected". Clearing first would dispose
     * the chain, and the completion would never run.
     */
    fun disconnectG3Rx() {
        disconnectTriggerSubject.onNext(true)
        compositeDisposable.clear()
        connObservable = null
    }

    /**
     * Must run before any read or write, because it builds connObservable. The two notification
     * subscriptions share one physical connection through ReplayingShare, and the first of them
     * starts establishConnection.
     */
    fun prepareForTracMoConn(macAddress: String, btnClickCallback: (Int) -> Unit, g3Callback: (Any, Any?) -> Unit) {
        Log.i(TAG, "prepareForTracMoConn: " + macAddress)
        disconnectG3Rx()
        getConnObservable(macAddress, g3Callback)
        getButtonDisposable(btnClickCallback)
        getCallbackDisposable(macAddress, g3Callback)
    }

    fun readBatteryLevel(g3Callback: (Any, Any?) -> Unit) {
        // take(1) borrows the current connection without holding it. A live connection is replayed
        // at once; otherwise the read waits for the next one.
        val readDisposable = connObservable?.take(1)?.takeUntil(TracMoApplication.btOffSubject)
                            ?.flatMapSingle(BatteryLevelReader)
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribe(
                                { batLevel:ByteArray -> Log.i(TAG, "G3 Battery Level: " + batLevel[0].toInt())
                                    // The level is the first byte as a signed Int.
                                    g3Callback.invoke("battery", batLevel[0].toInt())
                                },
                                { throwable -> Log.e(TAG, "G3 battery error: " + throwable) }
                            )
        readDisposable?.let { compositeDisposable.add(it) }

    }

    /**
     * Writes to vendorUuid01; the success log shows the bytes that the library reports as written.
     */
    fun writeG3CommandValue(cmdByteArray: ByteArray) {
        val writeDisposable = connObservable?.take(1)?.takeUntil(TracMoApplication.btOffSubject)
                                ?.flatMapSingle { rxBleConnection ->
                                    rxBleConnection.writeCharacteristic(BleUuids.vendorUuid01, cmdByteArray)
                                }
                                ?.subscribeOn(Schedulers.io())
                                ?.subscribe(
                                    { bytes: kotlin.ByteArray -> Log.i(TAG, "G3 write characteristic ok: " + HexString.bytesToHex(bytes)) },
                                    { throwable -> Log.e(TAG, "G3 write error: " + throwable) }
                                )

        writeDisposable?.let { compositeDisposable.add(it) }
    }


    // Private section

    private fun getConnObservable(macAddress: String, g3Callback: (Any, Any?) -> Unit) {
        // Callbacks sit before the share so they run once per connection, not once per subscriber.
        // ReplayingShare replays the last connection to late subscribers. DisconnectedAction also
        // sits before it and runs on completion only, since doOnError already reports errors.
        connObservable = TracMoApplication.rxBleClient.getBleDevice(macAddress)
                    .establishConnection(false)
                    .takeUntil(TracMoApplication.btOffSubject)
                    .doOnNext {
                        Log.i(TAG, "Ble Conn OK: " + macAddress)
                        g3Callback("connected", null)
                    }
                    .doOnError {
                        Log.i(TAG, "Ble Conn Faliure: " + macAddress)
                        g3Callback("disconnected", null)
                    }
                    .takeUntil(disconnectTriggerSubject)
                    .doOnComplete(DisconnectedAction(g3Callback))
                    .compose(ReplayingShare.instance())
    }

    /**
     * Returns each notification stream unchanged, so the outer flatMap flattens it into single
     * notification values.
     */
    private object NotificationPassthrough : Function<Observable<ByteArray>, Observable<ByteArray>> {
        override fun apply(notificationObservable: Observable<ByteArray>) = notificationObservable
    }

    /**
     * Same as NotificationPassthrough, for the G3 chain.
     */
    private object G3NotificationPassthrough : Function<Observable<ByteArray>, Observable<ByteArray>> {
        override fun apply(notificationObservable: Observable<ByteArray>) = notificationObservable
    }


    /**
     * Emits a stream of values once notifications on vendorUuid03 are enabled; the button chain
     * reads these.
     */
    private object ButtonNotificationSetup : Function<RxBleConnection, Observable<Observable<ByteArray>>> {
        override fun apply(rxBleConnection: RxBleConnection): Observable<Observable<ByteArray>> =
            rxBleConnection.setupNotification(BleUuids.vendorUuid03)
    }

    /**
     * Same setup for vendorUuid02, feeding the G3 callback chain.
     */
    private object G3NotificationSetup : Function<RxBleConnection, Observable<Observable<ByteArray>>> {
        override fun apply(rxBleConnection: RxBleConnection): Observable<Observable<ByteArray>> =
            rxBleConnection.setupNotification(BleUuids.vendorUuid02)
    }

    /**
     * A single read of batteryLevelUuid, used by readBatteryLevel.
     */
    private object BatteryLevelReader : Function<RxBleConnection, Single<ByteArray>> {
        override fun apply(rxBleConnection: RxBleConnection): Single<ByteArray> =
            rxBleConnection.readCharacteristic(BleUuids.batteryLevelUuid)
    }


    /**
     * Runs on completion only, not on error or dispose.
     */
    private class DisconnectedAction internal constructor(callback: (Any, Any?) -> Unit) : Action {
        /**
         * Kept so that run() can report "disconnected" to the g3Callback given to
         * getConnObservable.
         */
        val callback = callback
        override fun run() {
            callback.invoke("disconnected", null)
        }
    }
}

package com.norterix.tracmo

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleException
import com.polidea.rxandroidble2.LogOptions
import com.norterix.tracmo.util.TracMoAudio
import io.paperdb.Paper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.IOException
import kotlin.properties.Delegates
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.ConsolePrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator

class TracMoApplication: TracMoApp(), LifecycleObserver, Configuration.Provider {
    private val tag by lazy { TracMoApplication::class.java.simpleName }
    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * ProcessLifecycleOwner sends ON_STOP only after the last activity stops, so short activity
     * switches do not mark the app as backgrounded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        appForeground = false
    }

    /**
     * ON_START arrives when the first activity starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        appForeground = true
    }

    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Installed before any BLE subscription exists. Undeliverable BLE, I/O and interrupt
        // errors are dropped; any other error goes to the thread's uncaught-exception handler.
        initRxErrorHandler()
        // XLog throws when used before init, and the BT watcher below may log at once.
        initFileLogging()

        // The notNull delegate throws if read before assignment, so a value is set first for
        // devices below API 26.
        isLeCodedPhySupported = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            isLeCodedPhySupported = BluetoothAdapter.getDefaultAdapter().isLeCodedPhySupported

        rxBleClient = RxBleClient.create(this)
        val rxBleClientOptions = LogOptions.Builder()
                .setLogLevel(Int.MAX_VALUE)
                .setMacAddressLogSetting(2)
                .setUuidsLogSetting(2)
                .setShouldLogAttributeValues(true)
                .build()

        RxBleClient.updateLogOptions(rxBleClientOptions)

        // startWith emits the current state at once. distinctUntilChanged stops repeated states
        // from firing "BT OFF" again.
        val btConnStateWatcher = rxBleClient.observeStateChanges()
                .startWith(rxBleClient.state)
                .distinctUntilChanged()
                .subscribe( { rxBleClientState1 ->
                        if (rxBleClientState1 == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
                        Log.i(tag, "BT OFF")
                        XLog.i("BT OFF")
                        // PublishSubject has no replay, so only observers already subscribed see
                        // this event.
                        btOffSubject.onNext(true)
                    }
                }, { error ->
                    Log.i(tag, error.toString())
                    XLog.i(error.toString())
                })
        compositeDisposable.add(btConnStateWatcher)

        Paper.init(this)

        rxAudio = TracMoAudio(this)
    }

    /**
     * WorkManager starts on its first use with this (TracService schedules CheckServiceWorker). Its
     * work runs in the default process, the package's, named here because a host may leave
     * applicationInfo.processName empty.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(UndeliverableBleErrorHandler)
    }

    private object UndeliverableBleErrorHandler : Consumer<Throwable> {
        override fun accept(exception: Throwable) {
            if (exception is UndeliverableException && exception.cause is BleException) {
                // nothing to do; BLE errors that can no longer be delivered are dropped
            } else if (exception is UndeliverableException &&
                    (exception.cause is IOException || exception.cause is InterruptedException)) {
                // a network failure or cancelled blocking work after the subscriber left
                Log.w("TracMoApplication", "Undeliverable: ${exception.cause}")
            } else {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), exception)
            }
        }
    }

    private fun initFileLogging() {
        val engineConfiguration = LogConfiguration.Builder()
                .logLevel(if (BuildConfig.DEBUG) LogLevel.ALL else LogLevel.NONE)
                .tag("Tracmo")
                .build()
        val consolePrinter = ConsolePrinter()
        // App-specific external directory, so no storage permission is needed.
        val filePrinter = FilePrinter.Builder(File(getExternalFilesDir(null), "outputLogs").path)
                .fileNameGenerator(DateFileNameGenerator())
                .flattener(ClassicFlattener())
                .build()
        XLog.init(engineConfiguration, consolePrinter, filePrinter)
        XLog.i("log file started")
    }

    companion object {
        /**
         * Set in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
         * Settable, so tests and the start command can put a stand-in BLE client here.
         */
        lateinit var rxBleClient: RxBleClient
        lateinit var rxAudio: TracMoAudio
            private set
        /**
         * Stays false until the first ON_START arrives.
         */
        private var appForeground = false
        /**
         * Reading this before onCreate assigns it throws IllegalStateException.
         */
        var isLeCodedPhySupported: Boolean by Delegates.notNull()
        val btOffSubject by lazy {PublishSubject.create<Boolean>()}
        fun isAppForeground() = appForeground
    }

}

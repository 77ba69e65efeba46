/*
 * Stands in for RxAndroidBle's RxBleClient (com.polidea.rxandroidble2 1.17.2), the phone's Bluetooth
 * LE stack as the app reaches it (TracMoApplication.rxBleClient). Its mock client is not served
 * here, and the phone has no radio under Robolectric, so this client talks to stand-in peripherals
 * (StandInTracker) kept in memory.
 */
package standin.devices;

import com.norterix.tracmo.TracMoApplication;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * The phone's BLE client with stand-in peripherals around it.
 *
 * <p>A test (or the start command) installs it after the app is created and puts trackers near
 * the phone:
 * <pre>
 *   StandInBle ble = StandInBle.install();          // TracMoApplication.rxBleClient = ble
 *   StandInTracker tag = ble.addTracker("12AB34CD"); // advertises "tracMo F00112AB34CD"
 *   ... drive the app's screens; scans find the tag, connections talk to it ...
 *   tag.pressButton(1); tag.move(); tag.setBattery(20); tag.goOutOfRange();
 *   StandInBle.flush();                              // the radio has done all queued work
 *   assertTrue(tag.isRinging());                     // and what the app made the tag do
 * </pre>
 * Everything a peripheral does runs on one "radio" thread, as replies and notifications come from
 * the stack's own thread on a phone; the app's chains move them to its own threads. Scan results
 * arrive on the main thread, as on a phone (so a test runs the main looper to see them). A scan reports
 * every peripheral in range when it starts and again each time one advertises (comes into range,
 * {@link StandInPeripheral#advertise()}). A connection to a peripheral that is out of range fails
 * after {@link #setConnectFailMillis(long)} (status 133), as autoConnect=false does on a phone.
 * Bluetooth can be turned off ({@link #setBluetoothEnabled(boolean)}): scans and connections then fail.
 */
public class StandInBle extends RxBleClient {

    private static final ScheduledThreadPoolExecutor RADIO_EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "standin-radio");
        t.setDaemon(true);
        return t;
    });
    /** The thread every peripheral and connection of the stand-in runs on. */
    static final Scheduler RADIO = Schedulers.from(RADIO_EXECUTOR);

    private final Map<String, StandInPeripheral> peripherals = new LinkedHashMap<>();
    private final Map<String, StandInDevice> devices = new LinkedHashMap<>();
    private final BehaviorSubject<State> state = BehaviorSubject.createDefault(State.READY);
    private final PublishSubject<StandInPeripheral> adverts = PublishSubject.create();
    private volatile long connectFailMillis = 300;

    /** A client with no peripheral around it; {@link #install()} also puts it into the app. */
    public StandInBle() {
    }

    /** A new stand-in client, set as the app's BLE client (TracMoApplication.rxBleClient). */
    public static StandInBle install() {
        StandInBle client = new StandInBle();
        TracMoApplication.Companion.setRxBleClient(client);
        return client;
    }

    /** Puts a tracker with this 8-hex-digit id near the phone (see StandInTracker). */
    public StandInTracker addTracker(String id) {
        return add(new StandInTracker(id));
    }

    /** Puts a peripheral near the phone; it advertises at once if it is in range. */
    public <T extends StandInPeripheral> T add(T peripheral) {
        synchronized (this) {
            peripherals.put(peripheral.getMacAddress(), peripheral);
        }
        peripheral.attach(this);
        peripheral.advertise();
        return peripheral;
    }

    public synchronized StandInPeripheral peripheral(String macAddress) {
        return macAddress == null ? null : peripherals.get(macAddress.toUpperCase());
    }

    /** Turns the phone's Bluetooth on or off; off fails scans and drops every connection. */
    public void setBluetoothEnabled(boolean enabled) {
        runOnRadio(() -> {
            state.onNext(enabled ? State.READY : State.BLUETOOTH_NOT_ENABLED);
            if (!enabled) {
                for (StandInPeripheral p : snapshot()) p.adapterOff();
            }
        });
    }

    /** How long a connection to a peripheral out of range takes to fail. */
    public void setConnectFailMillis(long millis) {
        connectFailMillis = millis;
    }

    long connectFailMillis() {
        return connectFailMillis;
    }

    boolean isEnabled() {
        return state.getValue() == State.READY;
    }

    /** Called on the radio thread when a peripheral advertises. */
    void advertised(StandInPeripheral peripheral) {
        adverts.onNext(peripheral);
    }

    private synchronized List<StandInPeripheral> snapshot() {
        return new ArrayList<>(peripherals.values());
    }

    // ---- RxBleClient ----

    @Override
    public synchronized RxBleDevice getBleDevice(String macAddress) {
        String mac = macAddress.toUpperCase();
        StandInDevice device = devices.get(mac);
        if (device == null) {
            device = new StandInDevice(this, mac);
            devices.put(mac, device);
        }
        return device;
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        return new HashSet<>();
    }

    @Override
    public synchronized Set<RxBleDevice> getConnectedPeripherals() {
        Set<RxBleDevice> out = new HashSet<>();
        for (StandInPeripheral p : peripherals.values()) {
            if (p.isConnected()) out.add(getBleDevice(p.getMacAddress()));
        }
        return out;
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return sightings()
                .filter(p -> matches(p, scanFilters))
                .map(p -> new ScanResult(getBleDevice(p.getMacAddress()), p.getRssi(),
                        SystemClock.elapsedRealtimeNanos(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES,
                        p.advertisement(), p.isConnectable() ? IsConnectable.CONNECTABLE : IsConnectable.NOT_CONNECTABLE));
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        return sightings()
                .filter(p -> filterServiceUUIDs == null || filterServiceUUIDs.length == 0
                        || advertisesAny(p.advertisement(), filterServiceUUIDs))
                .map(p -> new RxBleScanResult(getBleDevice(p.getMacAddress()), p.getRssi(), p.advertisement().getBytes()));
    }

    /**
     * Every peripheral in range now, then each advert, until Bluetooth goes off. Results arrive on
     * the main thread, as Android's BluetoothLeScanner delivers them.
     */
    private Observable<StandInPeripheral> sightings() {
        return Observable.defer(() -> {
            if (!isEnabled()) return Observable.<StandInPeripheral>error(new BleScanException(BleScanException.BLUETOOTH_DISABLED));
            Observable<State> off = state.filter(s -> s != State.READY);
            return Observable.fromIterable(snapshot())
                    .concatWith(adverts)
                    .filter(StandInPeripheral::isInRange)
                    .takeUntil(off)
                    .concatWith(Observable.defer(() -> isEnabled() ? Observable.<StandInPeripheral>empty()
                            : Observable.<StandInPeripheral>error(new BleScanException(BleScanException.BLUETOOTH_DISABLED))));
        }).subscribeOn(RADIO).observeOn(AndroidSchedulers.mainThread());
    }

    /** ScanFilter's criteria as a phone applies them: any filter may match, an empty one matches all. */
    private static boolean matches(StandInPeripheral p, ScanFilter... filters) {
        if (filters == null || filters.length == 0) return true;
        for (ScanFilter f : filters) {
            if (f == null || matches(p, f)) return true;
        }
        return false;
    }

    private static boolean matches(StandInPeripheral p, ScanFilter f) {
        StandInScanRecord record = p.advertisement();
        if (f.getDeviceAddress() != null && !f.getDeviceAddress().equalsIgnoreCase(p.getMacAddress())) return false;
        if (f.getDeviceName() != null && !f.getDeviceName().equals(record.getDeviceName())) return false;
        if (f.getServiceUuid() != null && (record.getServiceUuids() == null
                || !record.getServiceUuids().contains(f.getServiceUuid()))) return false;
        if (f.getManufacturerId() >= 0) {
            byte[] data = record.getManufacturerSpecificData(f.getManufacturerId());
            if (data == null || !prefixMatches(data, f.getManufacturerData(), f.getManufacturerDataMask())) return false;
        }
        return true;
    }

    private static boolean prefixMatches(byte[] data, byte[] want, byte[] mask) {
        if (want == null) return true;
        if (data.length < want.length) return false;
        for (int i = 0; i < want.length; i++) {
            int m = mask == null ? 0xFF : mask[i];
            if ((data[i] & m) != (want[i] & m)) return false;
        }
        return true;
    }

    private static boolean advertisesAny(StandInScanRecord record, UUID[] uuids) {
        if (record.getServiceUuids() == null) return false;
        for (UUID u : uuids) {
            if (record.getServiceUuids().contains(new ParcelUuid(u))) return true;
        }
        return false;
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {
        throw new UnsupportedOperationException("the app does not scan through PendingIntents");
    }

    @Override
    public Observable<State> observeStateChanges() {
        return state.skip(1).distinctUntilChanged();
    }

    @Override
    public State getState() {
        return state.getValue();
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {
        return true;
    }

    @Override
    public boolean isConnectRuntimePermissionGranted() {
        return true;
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {
        return new String[0];
    }

    @Override
    public String[] getRecommendedConnectRuntimePermissions() {
        return new String[0];
    }

    // ---- the radio thread ----

    static boolean onRadio() {
        return Thread.currentThread().getName().equals("standin-radio");
    }

    /** Runs the action on the radio thread and returns when the radio has done all it queued. */
    static void runOnRadio(Runnable action) {
        if (onRadio()) {
            action.run();
            return;
        }
        Future<?> f = RADIO_EXECUTOR.submit(action);
        try {
            f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        flush();
    }

    /** Waits until the radio has run every task that is due (replies, notifications, adverts). */
    public static void flush() {
        if (onRadio()) return;
        for (int i = 0; i < 1000; i++) {
            try {
                RADIO_EXECUTOR.submit(() -> { }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            boolean due = Arrays.stream(RADIO_EXECUTOR.getQueue().toArray())
                    .anyMatch(t -> ((Delayed) t).getDelay(TimeUnit.MILLISECONDS) <= 0);
            if (!due && RADIO_EXECUTOR.getActiveCount() == 0) return;
        }
    }
}

/*
 * Stands in for RxAndroidBle's RxBleConnection (com.polidea.rxandroidble2 1.17.2): one open GATT
 * link to a stand-in peripheral. Writes and reads go to the peripheral on the radio thread, its
 * notifications come back through setupNotification.
 */
package standin.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble2.ConnectionParameters;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.internal.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * An open link. When it ends (the app disposed the connection, the peripheral dropped it or went
 * out of range, Bluetooth went off) every notification stream and pending operation fails with
 * BleDisconnectedException, as RxAndroidBle does.
 */
final class StandInConnection implements RxBleConnection {

    private static final int MAX_MTU = 247;

    private final StandInPeripheral peripheral;
    private final String macAddress;
    private final Consumer<Throwable> onClosed;
    private final CompletableSubject closed = CompletableSubject.create();
    private final Map<UUID, PublishSubject<byte[]>> notifications = new ConcurrentHashMap<>();
    private volatile boolean open = true;
    private volatile int mtu = GATT_MTU_MINIMUM;

    StandInConnection(StandInPeripheral peripheral, String macAddress, Consumer<Throwable> onClosed) {
        this.peripheral = peripheral;
        this.macAddress = macAddress;
        this.onClosed = onClosed;
    }

    /** Ends the link (radio thread); only the first call counts. */
    void close(Throwable reason) {
        if (!open) return;
        open = false;
        peripheral.disconnected(this);
        closed.onError(reason);
        onClosed.accept(reason);
    }

    /** A notification from the peripheral, delivered after what the radio is doing now. */
    void deliver(UUID characteristic, byte[] value) {
        StandInBle.RADIO.scheduleDirect(() -> {
            if (open) subject(characteristic).onNext(value);
        });
    }

    private PublishSubject<byte[]> subject(UUID characteristic) {
        return notifications.computeIfAbsent(characteristic, k -> PublishSubject.create());
    }

    private BleDisconnectedException gone() {
        return new BleDisconnectedException(macAddress, BleDisconnectedException.UNKNOWN_STATUS);
    }

    // ---- notifications ----

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {
        return setup(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) {
        return setup(characteristic.getUuid());
    }

    /**
     * setupMode is ignored here, so every mode behaves alike, unlike RxAndroidBle, where it
     * decides whether and when the client configuration descriptor is written.
     */
    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid, NotificationSetupMode setupMode) {
        return setup(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode) {
        return setup(characteristic.getUuid());
    }

    /**
     * In this stub, indications take the same path as notifications and no descriptor is written,
     * whereas RxAndroidBle writes the indication value to the client configuration descriptor.
     */
    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid) {
        return setup(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic) {
        return setup(characteristic.getUuid());
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid, NotificationSetupMode setupMode) {
        return setup(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic, NotificationSetupMode setupMode) {
        return setup(characteristic.getUuid());
    }

    /** Emits the notification stream once the peripheral has it enabled; both end with the link. */
    private Observable<Observable<byte[]>> setup(UUID characteristic) {
        return Observable.defer(() -> {
            if (!open) return Observable.<Observable<byte[]>>error(gone());
            if (!peripheral.hasCharacteristic(characteristic)) {
                return Observable.<Observable<byte[]>>error(new BleCharacteristicNotFoundException(characteristic));
            }
            Observable<byte[]> stream = subject(characteristic).mergeWith(closed);
            return Observable.just(stream).concatWith(closed);
        }).subscribeOn(StandInBle.RADIO);
    }

    // ---- reads and writes ----

    @Override
    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {
        byte[] value = data.clone();
        return Single.fromCallable(() -> {
            if (!open) throw gone();
            if (!peripheral.hasCharacteristic(characteristicUuid)) {
                throw new BleCharacteristicNotFoundException(characteristicUuid);
            }
            peripheral.onWrite(characteristicUuid, value.clone());
            return value;
        }).subscribeOn(StandInBle.RADIO);
    }

    @Override
    public Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        return writeCharacteristic(characteristic.getUuid(), data);
    }

    @Override
    public Single<byte[]> readCharacteristic(UUID characteristicUuid) {
        return Single.fromCallable(() -> {
            if (!open) throw gone();
            byte[] value = peripheral.hasCharacteristic(characteristicUuid) ? peripheral.onRead(characteristicUuid) : null;
            // A peripheral whose onRead answers null is reported as a missing characteristic.
            // RxAndroidBle raises this only when the characteristic is absent from the discovered
            // services.
            if (value == null) throw new BleCharacteristicNotFoundException(characteristicUuid);
            return value.clone();
        }).subscribeOn(StandInBle.RADIO);
    }

    @Override
    public Single<byte[]> readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return readCharacteristic(characteristic.getUuid());
    }

    // ---- services, MTU, RSSI ----

    @Override
    public Single<RxBleDeviceServices> discoverServices() {
        return Single.fromCallable(() -> {
            if (!open) throw gone();
            List<BluetoothGattService> services = new ArrayList<>();
            for (Map.Entry<UUID, List<UUID>> e : peripheral.services().entrySet()) {
                BluetoothGattService service = new BluetoothGattService(e.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (UUID c : e.getValue()) {
                    // Every characteristic gets read, write and notify properties, whatever the
                    // peripheral supports, where RxAndroidBle reports the properties the device
                    // declares.
                    service.addCharacteristic(new BluetoothGattCharacteristic(c,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
                }
                services.add(service);
            }
            return new RxBleDeviceServices(services);
        }).subscribeOn(StandInBle.RADIO);
    }

    /**
     * The timeout is ignored in this stub; RxAndroidBle fails a discovery that runs past it.
     */
    @Override
    public Single<RxBleDeviceServices> discoverServices(long timeout, TimeUnit timeUnit) {
        return discoverServices();
    }

    @Override
    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {
        return discoverServices().flatMap(s -> s.getCharacteristic(characteristicUuid));
    }

    @Override
    public Single<Integer> requestMtu(int mtu) {
        return Single.fromCallable(() -> {
            if (!open) throw gone();
            // No exchange with the peripheral takes place: the request is clamped between
            // GATT_MTU_MINIMUM and 247, so asking for 512 gives 247, whereas RxAndroidBle returns
            // what the device negotiated.
            this.mtu = Math.max(GATT_MTU_MINIMUM, Math.min(mtu, MAX_MTU));
            return this.mtu;
        }).subscribeOn(StandInBle.RADIO);
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public Single<Integer> readRssi() {
        return Single.fromCallable(() -> {
            if (!open) throw gone();
            return peripheral.getRssi();
        }).subscribeOn(StandInBle.RADIO);
    }

    // ---- not used by the app ----

    @Override
    public LongWriteOperationBuilder createNewLongWriteBuilder() {
        // This and the methods below throw when called, unlike RxAndroidBle, which carries them
        // out on the link.
        throw new UnsupportedOperationException("the app makes no long writes");
    }

    @Override
    public Single<byte[]> readDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        throw new UnsupportedOperationException("the app reads no descriptors");
    }

    @Override
    public Single<byte[]> readDescriptor(BluetoothGattDescriptor descriptor) {
        throw new UnsupportedOperationException("the app reads no descriptors");
    }

    @Override
    public Completable writeDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] data) {
        throw new UnsupportedOperationException("the app writes no descriptors");
    }

    @Override
    public Completable writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {
        throw new UnsupportedOperationException("the app writes no descriptors");
    }

    @Override
    public Completable requestConnectionPriority(int connectionPriority, long delay, TimeUnit timeUnit) {
        throw new UnsupportedOperationException("the app sets no connection priority");
    }

    @Override
    public Observable<ConnectionParameters> observeConnectionParametersUpdates() {
        throw new UnsupportedOperationException("the app watches no connection parameters");
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation) {
        throw new UnsupportedOperationException("the app queues no custom operations");
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation, Priority priority) {
        throw new UnsupportedOperationException("the app queues no custom operations");
    }
}

/*
 * Stands in for RxAndroidBle's RxBleDevice (com.polidea.rxandroidble2 1.17.2): one remote device
 * by MAC address, as StandInBle.getBleDevice hands it out, and its connections.
 */
package standin.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * One device. Like RxAndroidBle, it allows one connection at a time: a second establishConnection
 * while one is open fails with BleAlreadyConnectedException. Disposing the connection's
 * subscription disconnects.
 */
final class StandInDevice implements RxBleDevice {

    private final StandInBle client;
    private final String macAddress;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final BehaviorSubject<RxBleConnectionState> connectionState =
            BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED);

    StandInDevice(StandInBle client, String macAddress) {
        this.client = client;
        this.macAddress = macAddress;
    }

    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return connectionState.distinctUntilChanged();
    }

    @Override
    public RxBleConnectionState getConnectionState() {
        return connectionState.getValue();
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return establish(autoConnect, null);
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout operationTimeout) {
        return establish(autoConnect, operationTimeout);
    }

    private Observable<RxBleConnection> establish(boolean autoConnect, Timeout timeout) {
        return Observable.<RxBleConnection>create(emitter -> {
            if (!busy.compareAndSet(false, true)) {
                emitter.tryOnError(new BleAlreadyConnectedException(macAddress));
                return;
            }
            connectionState.onNext(RxBleConnectionState.CONNECTING);
            StandInConnection[] conn = new StandInConnection[1];
            Disposable[] failLater = new Disposable[1];
            boolean[] over = new boolean[1];
            Runnable[] attempt = new Runnable[1];
            attempt[0] = () -> {
                if (over[0]) return;
                StandInPeripheral p = client.peripheral(macAddress);
                if (!client.isEnabled()) {
                    end(over);
                    emitter.tryOnError(BleDisconnectedException.adapterDisabled(macAddress));
                } else if (p != null && p.acceptsConnection()) {
                    if (failLater[0] != null) failLater[0].dispose();
                    conn[0] = new StandInConnection(p, macAddress, reason -> {
                        end(over);
                        emitter.tryOnError(reason);
                    });
                    p.connected(conn[0]);
                    connectionState.onNext(RxBleConnectionState.CONNECTED);
                    emitter.onNext(conn[0]);
                } else if (autoConnect && p != null) {
                    p.whenInRange(attempt[0]);
                } else {
                    long wait = client.connectFailMillis();
                    // Here the operation timeout only shortens the wait before a failed attempt is
                    // reported: a 2-second timeout with a 10-second connectFailMillis fails after
                    // 2 seconds. RxAndroidBle applies it to every operation run on the connection.
                    if (timeout != null) wait = Math.min(wait, timeout.timeUnit.toMillis(timeout.timeout));
                    failLater[0] = StandInBle.RADIO.scheduleDirect(() -> {
                        if (over[0]) return;
                        end(over);
                        emitter.tryOnError(new BleDisconnectedException(macAddress, StandInPeripheral.STATUS_CONNECT_FAILED));
                    }, wait, TimeUnit.MILLISECONDS);
                }
            };
            emitter.setCancellable(() -> StandInBle.RADIO.scheduleDirect(() -> {
                if (failLater[0] != null) failLater[0].dispose();
                StandInPeripheral p = client.peripheral(macAddress);
                if (p != null) p.forgetWaiting(attempt[0]);
                if (conn[0] != null) {
                    conn[0].close(new BleDisconnectedException(macAddress, StandInPeripheral.STATUS_LOCAL_TERMINATED));
                }
                end(over);
            }));
            attempt[0].run();
        }).subscribeOn(StandInBle.RADIO);
    }

    private void end(boolean[] over) {
        if (over[0]) return;
        over[0] = true;
        busy.set(false);
        connectionState.onNext(RxBleConnectionState.DISCONNECTED);
    }

    @Override
    public String getName() {
        StandInPeripheral p = client.peripheral(macAddress);
        return p == null ? null : p.getName();
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
    }

    @Override
    public String toString() {
        return "StandInDevice{" + macAddress + ", " + getName() + "}";
    }
}

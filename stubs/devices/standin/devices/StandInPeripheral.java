/*
 * Stands in for a BLE peripheral near the phone (a tracker, later a Station): what it advertises,
 * its GATT layout, and how it answers reads and writes. Used by StandInBle, the stand-in for
 * RxAndroidBle's client.
 */
package standin.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A peripheral: subclasses give the GATT layout ({@link #services()}), the advert
 * ({@link #advertisement()}) and the answers to writes and reads. Every callback runs on the
 * stand-in's radio thread; the public controls may be called from any thread and return once the
 * radio has done what they started.
 */
public abstract class StandInPeripheral {

    /** Disconnection statuses as Android reports them. */
    public static final int STATUS_TIMEOUT = 8, STATUS_REMOTE_TERMINATED = 19, STATUS_LOCAL_TERMINATED = 22,
            STATUS_CONNECT_FAILED = 133;

    private final String macAddress;
    private volatile boolean inRange = true;
    private volatile int rssi = -60;
    private StandInBle client;
    private volatile StandInConnection connection;
    private final List<Runnable> waitingForRange = new ArrayList<>();
    private volatile int connections;

    protected StandInPeripheral(String macAddress) {
        this.macAddress = macAddress.toUpperCase();
    }

    // ---- what subclasses give ----

    /** Service UUID -> characteristic UUIDs, in order. */
    protected abstract Map<UUID, List<UUID>> services();

    /** The advert as it is now (advertising data and scan response). */
    protected abstract StandInScanRecord advertisement();

    /** The advertised name, or null. */
    public abstract String getName();

    /** A write to one of the characteristics (radio thread). */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** A read of one of the characteristics (radio thread). */
    protected abstract byte[] onRead(UUID characteristic);

    /** A central connected (radio thread). */
    protected void onConnected() {
    }

    /** The central went away, or the link was lost (radio thread). */
    protected void onDisconnected() {
    }

    /** Whether the peripheral takes connections. */
    public boolean isConnectable() {
        return true;
    }

    // ---- controls ----

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isInRange() {
        return inRange;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** How many times a central has connected. */
    public int getConnectionCount() {
        return connections;
    }

    /** Sends one more advert (scans that are running report it). */
    public void advertise() {
        StandInBle.runOnRadio(() -> {
            if (client != null && inRange) client.advertised(this);
        });
    }

    /** Leaves the phone's range: the link drops (supervision timeout) and adverts stop. */
    public void goOutOfRange() {
        StandInBle.runOnRadio(() -> {
            inRange = false;
            drop(STATUS_TIMEOUT);
        });
    }

    /** Comes back into range: advertises at once, and pending auto-connections go through. */
    public void comeIntoRange() {
        StandInBle.runOnRadio(() -> {
            inRange = true;
            if (client != null) client.advertised(this);
            List<Runnable> waiting = new ArrayList<>(waitingForRange);
            waitingForRange.clear();
            for (Runnable r : waiting) r.run();
        });
    }

    // ---- for subclasses ----

    /** Sends a notification on the characteristic to the connected central, if any. */
    protected final void notifyCentral(UUID characteristic, byte[] value) {
        StandInConnection c = connection;
        if (c != null) c.deliver(characteristic, value.clone());
    }

    /** Ends the link from this side (e.g. the peripheral was told to disconnect). */
    protected final void drop(int status) {
        StandInConnection c = connection;
        if (c != null) c.close(new BleDisconnectedException(macAddress, status));
    }

    protected final boolean hasCharacteristic(UUID characteristic) {
        for (List<UUID> chars : services().values()) {
            if (chars.contains(characteristic)) return true;
        }
        return false;
    }

    // ---- for the stand-in client (radio thread) ----

    void attach(StandInBle client) {
        this.client = client;
    }

    StandInBle client() {
        return client;
    }

    boolean acceptsConnection() {
        return inRange && connection == null && isConnectable();
    }

    void whenInRange(Runnable r) {
        waitingForRange.add(r);
    }

    void forgetWaiting(Runnable r) {
        waitingForRange.remove(r);
    }

    void connected(StandInConnection c) {
        connection = c;
        connections++;
        listGattConnection(true);
        onConnected();
    }

    void disconnected(StandInConnection c) {
        if (connection == c) {
            connection = null;
            listGattConnection(false);
            onDisconnected();
        }
    }

    /**
     * Keeps the phone's list of GATT connections (BluetoothManager.getConnectedDevices) in step, as
     * the real stack does. Robolectric's BluetoothManager only adds to its list, so an entry is
     * taken out of it directly.
     */
    private void listGattConnection(boolean connected) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        List<?> listed = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        listed.removeIf(d -> macAddress.equals(ReflectionHelpers.<BluetoothDevice>callInstanceMethod(d, "device").getAddress()));
        if (connected) {
            Shadows.shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                    manager.getAdapter().getRemoteDevice(macAddress));
        }
    }

    void adapterOff() {
        StandInConnection c = connection;
        if (c != null) c.close(BleDisconnectedException.adapterDisabled(macAddress));
    }
}

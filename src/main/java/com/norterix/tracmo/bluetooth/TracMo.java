/*
 * Holds one tracker's identity (its Bluetooth address and major_minor key) and its connection
 * bookkeeping, on top of the connection handling inherited from TracMoRx. Status is an int:
 * checkStatus sets it to 1 or 0 by asking the system which GATT devices are connected, and every
 * setConnStatus call also stamps the time of the change. Two flags, a pending check and a wait for
 * connection, are plain toggles that callers set and clear.
 */
package com.norterix.tracmo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.norterix.tracmo.util.TracMoUtils;

import java.io.Serializable;
import java.util.List;

public class TracMo extends TracMoRx implements Serializable {

    private final String TAG = "TracMo_Object";

    private String bdAddress = null;
    private int connStatus = 0;
    public boolean bIsDisconnectedByOp;
    public boolean bIsRemoteRinging;

    private TracGattCallback gattCallback = null;
    private BluetoothGatt gatt = null;
    private boolean checkSr1 = false;
    private boolean waitConn = false;
    /**
     * Milliseconds since the epoch at the last setConnStatus call; stays 0 until the first one.
     */
    private long connChangeTime = 0;

    private String major_minor = null;

    public TracMo(String address, String major_minor) {
        super();
        this.bIsDisconnectedByOp = false;
        this.bIsRemoteRinging = false;
        this.major_minor = major_minor;
        this.bdAddress = address;
        this.connStatus = 0;

        this.checkSr1 = false;
        this.waitConn = false;
    }

    public void handleInquireG3ConfigurationForPatch() {

    }

    /**
     * Runs when the object is collected. Status is reset through setConnStatus before the link is
     * torn down, and super.finalize runs even if disconnect or close throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            TracMoUtils.logError(TAG, "release");
            if (gatt != null) {
                setConnStatus(0);
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        } finally {
            super.finalize();
        }
    }

    public void checkSr1Ready() {
        checkSr1 = false;
    }

    /**
     * Compares bdAddress with each GATT-connected device. If the system lists this address, status
     * becomes 1 and the loop stops; otherwise status ends at 0. bdAddress must not be null here,
     * because equals is called on it.
     */
    public int checkStatus(Context context) {
        TracMoUtils.logWarning(TAG, "checkStatus");
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> list = manager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice dev : list) {
            TracMoUtils.logDebug(TAG, "connect device: " + dev.getAddress());
            if (bdAddress.equals(dev.getAddress())) {
                connStatus = 1;
                return 1;
            }
        }
        TracMoUtils.logWarning(TAG, "not connected");
        connStatus = 0;
        return 0;
    }

    public String getBdAddress() {
        return bdAddress;
    }

    public long getConnChangeTime() {
        return connChangeTime;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public TracGattCallback getGattCallback() {
        return gattCallback;
    }

    public String getMajor_minor() {
        return major_minor;
    }

    public int getStatus() {
        return connStatus;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isWaiting() {
        return waitConn;
    }

    public boolean needCheckSr1() {
        return checkSr1;
    }

    public void setCheckSr1() {
        checkSr1 = true;
    }

    /**
     * Records the time even when the new status equals the old one.
     */
    public void setConnStatus(int connStatus) {
        this.connStatus = connStatus;
        connChangeTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "TracMo{" +
                "bdAddress='" + bdAddress + '\'' +
                ", major_minor='" + major_minor + '\'' +
                '}';
    }

    public void waitConn(boolean waitConn) {
        this.waitConn = waitConn;
    }
}

/*
 * Handles GATT events for one set of tracker devices and turns them into listener maps or EventBus
 * packets. A connect starts service discovery and arms a 15-second disconnect timer. Discovery
 * picks the callback, button, command and battery characteristics and enables notifications on the
 * callback characteristic. Only after that descriptor write succeeds does it enable them on the
 * button characteristic, whose success clears the timer flag and reports "discovery". The buildSr1
 * methods refill the shared nonce and sessionSalt arrays, and onCharacteristicChanged checks the
 * device's encrypted reply against them, so a reply only verifies against the most recent build
 * call.
 */
package com.norterix.tracmo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.Bytes;
import com.norterix.tracmo.Station.constants.HexString;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.event.TitledCount;
import com.norterix.tracmo.util.TracMoUtils;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TracGattCallback extends BluetoothGattCallback {
    private static final String TAG = TracGattCallback.class.getSimpleName();
    // Placeholder key material; each byte is decremented by one to form the AES key
    private static final byte[] KEY_MATERIAL = new byte[]{0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00};

    private BluetoothGattCharacteristic callbackCharacteristic = null;
    private BluetoothGattCharacteristic buttonCharacteristic = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    private EventListener listener;
    /**
     * Set true by startDiscovery and cleared only when the button notification descriptor write
     * succeeds. It is volatile because the timeout Runnable reads it on the main looper thread
     * while GATT callbacks write it.
     */
    private volatile boolean waitingCallback = false;

    /**
     * Allocated once in the constructor (2 and 4 bytes) and overwritten in place by each buildSr1
     * call. The sizes match the slices verifyResponse compares, bytes 3-4 and 5-8.
     */
    private byte[] nonce = null;
    private byte[] sessionSalt = null;

    /**
     * sendHeader prefixes the outgoing encrypted frame, requestHeader opens the plaintext block,
     * and ackHeader marks the device's encrypted reply on the callback characteristic.
     */
    private final byte[] sendHeader = {0x20, 0x01};
    private final byte[] requestHeader = {0x51, 0x01};
    private final byte[] ackHeader = {0x10, 0x01};

    public TracGattCallback(EventListener listener) {
        nonce = new byte[2];
        sessionSalt = new byte[4];
        this.listener = listener;
    }

    /**
     * Expects a decrypted 16-byte block: bytes 0-1 must be 51 02, byte 2 is not checked, bytes 3-4
     * must equal the nonce and 5-8 the salt. Byte 15 must equal the first checksum byte over bytes
     * 0-14, so bytes 9-14 count only through that checksum.
     */
    private boolean verifyResponse(byte[] response, byte[] nonce, byte[] sessionSalt) {
        //Verify header
        if (Arrays.equals(Arrays.copyOfRange(response, 0, 2), new byte[]{0x51, 0x02}) &&
                Arrays.equals(Arrays.copyOfRange(response, 3, 5), nonce) &&
                Arrays.equals(Arrays.copyOfRange(response, 5, 9), sessionSalt)) {
            //Verify checksum
            byte[] checksum = TracMoUtils.checksum(Arrays.copyOfRange(response, 0, 15));
            if (Byte.compare(response[15], checksum[0]) == 0) {
                TracMoUtils.logInfo(TAG, "legal 1");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        TracMoUtils.logInfo(TAG, "onCharacteristicChanged: " + new BigInteger(1, characteristic.getValue()).toString(16));
        byte[] data = characteristic.getValue();
        String bdAddress = gatt.getDevice().getAddress();
        // The map is built for every notification but sent only at the end. Handshake replies that
        // verify and OAD frames return earlier. Notifications from any other characteristic are
        // forwarded with no key_event.
        Map<String, Object> map = new HashMap<>();
        map.put("key_address", bdAddress);
        map.put("key_data", data);
        if (characteristic.getUuid().equals(AudioConstants.BUTTON_CHARACTERISTIC_UUID)) {
            TracMoUtils.logInfo(TAG, "From Button");
            map.put("key_event", "button");
        } else if (characteristic.getUuid().equals(AudioConstants.CALLBACK_CHARACTERISTIC_UUID)) {
            TracMoUtils.logInfo(TAG, "From Callback");
            // A reply counts only at exactly 18 bytes: the 2-byte header plus one 16-byte cipher
            // block. If verification fails, the frame falls through and is delivered as an
            // ordinary "callback" event.
            if (Arrays.equals(Arrays.copyOf(data, 2), ackHeader) && data.length == 18) {
                TracMoUtils.logInfo(TAG, "get sr1");
                if (verifySr1(Arrays.copyOfRange(data, 2, 18), nonce, sessionSalt)) {
                    TracMo trac = TracManager.getInstance().getByBdAddress(gatt.getDevice().getAddress());
                    if (trac != null) {
                        trac.checkSr1Ready();
                    }
                    EventBus.getDefault().post(new Packet(bdAddress, 6)); // 6 = sr1OK
                    return;
                }
            } else if (Arrays.equals(Arrays.copyOf(data, 2), AudioConstants.OAD_HEADER)) {
                TracMoUtils.logDebug(TAG, "CALLBACK OAD HEAD");
                // Data frames forward bytes 3-4 as packet type 9. They return before the cloud
                // report below, so only they skip it.
                if (data.length == 5 && Arrays.equals(new byte[]{data[2]}, AudioConstants.OAD_DATA)) {
                    Packet packet = new Packet(bdAddress, 9);
                    packet.data = Arrays.copyOfRange(data, 3, 5);
                    EventBus.getDefault().post(packet);
                    return;
                } else if (data.length == 4 && Arrays.equals(new byte[]{data[2]}, AudioConstants.OAD_RESULT)) {
                    Packet packet = new Packet(bdAddress, 8);
                    // Byte 3 equal to zero is reported as 0; any other value is reported as 1.
                    if (Arrays.equals(Arrays.copyOfRange(data, 3, 4), new byte[]{0x00})) {
                        TracMoUtils.logDebug(TAG, "OAD Success");
                        packet.data = new byte[]{0x00};
                    } else {
                        packet.data = new byte[]{0x01};
                    }
                    EventBus.getDefault().post(packet);
                } else if (data.length == 8 && Arrays.equals(new byte[]{data[2]}, AudioConstants.OAD_INTERVAL)) {
                    int interval = TracMoUtils.bytesToShortLE(Arrays.copyOfRange(data, 3, 5));
                    // Only 20 to 40 inclusive passes: a decoded interval of 30 posts type 7, while
                    // 50 or 10 posts type 10.
                    if (interval <= 40 && interval >= 20) {
                        TracMoUtils.logDebug(TAG, "interval OK");
                        EventBus.getDefault().post(new Packet(bdAddress, 7));
                    } else {
                        EventBus.getDefault().post(new Packet(bdAddress, 10));
                    }
                } else if (Arrays.equals(new byte[]{data[2]}, AudioConstants.OAD_ABORT)) {
                    // An abort posts the same type 10 as an out-of-range interval.
                    EventBus.getDefault().post(new Packet(bdAddress, 10));
                }
                // Every OAD-header frame except data frames reaches this report, including result,
                // interval, abort and unrecognised subtypes. The whole frame is sent as hex.
                String majorMinor = TracManager.getInstance().getMajorMinorByAddress(bdAddress);
                ReportManager.reportOadCallback(majorMinor, TracMoUtils.bytesToHex(data));
                return;
            }
            map.put("key_event", "callback");
            TracMoUtils.logVerbose(TAG, "BtEvent " + TracMoUtils.bytesToHex(data));
        }
        listener.onEvent(map);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Forwards only successful reads of the battery characteristic found during discovery.
        // key_data is the first byte read as unsigned, so 0 to 255.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null && characteristic.equals(batteryCharacteristic)) {
            Map<String, Object> map = new HashMap<>();
            map.put("key_event", "battery");
            map.put("key_address", gatt.getDevice().getAddress());
            map.put("key_data", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            listener.onEvent(map);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt,
                                        int status,
                                        int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        TracMoUtils.logInfo(TAG, "onConnectionStateChange" + gatt.getDevice().getAddress());
        TracMo trac = TracManager.getInstance().getByBdAddress(gatt.getDevice().getAddress());
        // State changes for addresses not registered in TracManager are dropped entirely: no event
        // and no discovery.
        if (trac == null) {
            TracMoUtils.logInfo(TAG, "trac == null");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                TracMoUtils.logInfo(TAG, "onConnected");
                map.put("key_event", "connected");
                map.put("key_address", gatt.getDevice().getAddress());
                listener.onEvent(map);
                // Discovery starts only after the listener has been told of the connection.
                startDiscovery(gatt);
                break;
            case BluetoothProfile.STATE_CONNECTING:
                TracMoUtils.logInfo(TAG, "onConnecting");
                // falls through
            case BluetoothProfile.STATE_DISCONNECTING:
                TracMoUtils.logInfo(TAG, "onConnecting");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                TracMoUtils.logInfo(TAG, "onDisconnected");
                map.put("key_event", "disconnected");
                map.put("key_address", gatt.getDevice().getAddress());
                listener.onEvent(map);
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Failed writes and other descriptors do nothing here, so waitingCallback stays true and
        // the scheduled timeout later disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            TracMoUtils.logInfo(TAG, "onDescriptorWrite - success: " + gatt.getDevice().getAddress());
            if (descriptor.getUuid().equals(AudioConstants.CLIENT_CONFIG_DESCRIPTOR_UUID)) {
                BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
                if (parentCharacteristic != null && parentCharacteristic.getUuid().equals(AudioConstants.CALLBACK_CHARACTERISTIC_UUID)) {
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        TracMoUtils.logDebug(TAG, "callback notify on - success: " + gatt.getDevice().getAddress());
                        // Chains the second notification setup off the success of the first, so
                        // only one descriptor write is started at a time.
                        enableNotification(gatt, buttonCharacteristic);
                    }
                } else if (parentCharacteristic != null && parentCharacteristic.getUuid().equals(AudioConstants.BUTTON_CHARACTERISTIC_UUID)) {
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        TracMoUtils.logDebug(TAG, "button notify on - success: " + gatt.getDevice().getAddress());
                        waitingCallback = false;
                        Map<String, Object> map = new HashMap<>();
                        map.put("key_event", "discovery");
                        map.put("key_address", gatt.getDevice().getAddress());
                        listener.onEvent(map);
                    }
                }
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt,
                                 final int rssi,
                                 int status) {
        // Posted on every RSSI callback, whatever the status, as a TitledCount holding address and
        // value.
        TracMoUtils.logVerbose(TAG, "onReadRemoteRssi: " + gatt.getDevice().getAddress() + "/ " + rssi);
        TitledCount titledCount = new TitledCount(gatt.getDevice().getAddress(), rssi);
        EventBus.getDefault().post(titledCount);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt,
                                     int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            TracMoUtils.logInfo(TAG, "onServiceDiscovered - success: " + gatt.getDevice().getAddress());
            BluetoothGattService echoService = gatt.getService(AudioConstants.ECHO_SERVICE_UUID);
            BluetoothGattService batteryService = gatt.getService(AudioConstants.BATTERY_SERVICE_UUID);
            if (echoService != null) {
                callbackCharacteristic = echoService.getCharacteristic(AudioConstants.CALLBACK_CHARACTERISTIC_UUID);
                buttonCharacteristic = echoService.getCharacteristic(AudioConstants.BUTTON_CHARACTERISTIC_UUID);
                commandCharacteristic = echoService.getCharacteristic(AudioConstants.COMMAND_CHARACTERISTIC_UUID);
                // The battery characteristic is optional; the three echo-service characteristics
                // are all required before the notification chain starts. Without them, the timeout
                // disconnects.
                batteryCharacteristic = batteryService != null ? batteryService.getCharacteristic(AudioConstants.BATTERY_LEVEL_UUID) : null;
                if (buttonCharacteristic != null && callbackCharacteristic != null && commandCharacteristic != null) {
                    TracMoUtils.logDebug(TAG, "set notify on:" + gatt.getDevice().getAddress());
                    enableNotification(gatt, callbackCharacteristic);
                }
            }
        }
    }

    private void startDiscovery(BluetoothGatt gatt) {
        waitingCallback = true;
        TracMoUtils.logDebug(TAG, "discoverServices: " + gatt.getDevice().getAddress());
        gatt.discoverServices();

        // If the button notification is not confirmed within 15000 ms, the timer disconnects.
        scheduleDisconnectTimeout(gatt, 15000);
    }

    private void scheduleDisconnectTimeout(final BluetoothGatt gatt, int milliseconds) {
        // Runs on the main looper and reads waitingCallback when it fires, not when it is posted.
        // Nothing cancels it, so a completed setup simply makes it a no-op.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //if still waiting callback on button, then disconnect
                if (waitingCallback) {
                    TracMoUtils.logWarning(TAG, "waitCallback - disconnect(): " + gatt.getDevice().getAddress());
                    gatt.disconnect();
                }
            }
        }, milliseconds);
    }

    /**
     * Enables delivery locally, then writes the client-config descriptor. Returns false if either
     * argument is null or local enabling fails; otherwise returns whether the write was started.
     * The outcome arrives later in onDescriptorWrite.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != null && characteristic != null) {
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor buttonDescriptor =
                        characteristic.getDescriptor(AudioConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);
                buttonDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(buttonDescriptor);
            }
        }
        return false;
    }

    /**
     * Builds the 18-byte handshake frame. Plaintext bytes: 0-1 requestHeader, 2 body[0], 3-4
     * nonce, 5-8 salt, 9-14 random, 15 first checksum byte. It is AES-encrypted and prefixed with
     * sendHeader. On an encryption exception it returns an empty array. body needs at least one
     * byte.
     */
    public byte[] buildSr1(byte[] body, Byte sessionId) {
        // Fresh random values here invalidate any reply to an earlier frame, since verifySr1
        // compares against these same fields.
        new SecureRandom().nextBytes(nonce);
        new SecureRandom().nextBytes(sessionSalt);
        byte[] rs = new byte[0];
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (KEY_MATERIAL[i] - 1);
        }
        byte[] mac = new byte[6];
        new SecureRandom().nextBytes(mac);
        // The session id replaces salt byte 0 in the stored field, so verifyResponse also expects
        // it back in reply byte 5.
        if (sessionId != null) sessionSalt[0] = sessionId;
        byte[] sr1 = new byte[15];
        System.arraycopy(requestHeader, 0, sr1, 0, 2);
        System.arraycopy(body, 0, sr1, 2, 1);
        System.arraycopy(nonce, 0, sr1, 3, 2);
        System.arraycopy(sessionSalt, 0, sr1, 5, 4);
        System.arraycopy(mac, 0, sr1, 9, 6);
        byte[] checksum = TracMoUtils.checksum(sr1);
        byte[] plaintext = new byte[16];
        //Generate ciphertext
        System.arraycopy(sr1, 0, plaintext, 0, 15);
        System.arraycopy(checksum, 0, plaintext, 15, 1);
        try {
            byte[] ciphertext = TracMoUtils.encryptAes(key, plaintext);
            rs = new byte[18];
            System.arraycopy(sendHeader, 0, rs, 0, 2);
            System.arraycopy(ciphertext, 0, rs, 2, 16);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
        TracMoUtils.logDebug(TAG, "get send sr1");
        return rs;
    }

    /**
     * Same frame as buildSr1, but bytes 9-14 are the first six bytes of HexString.fromHex(address)
     * followed by two random bytes. The decoded address must give at least four bytes or the copy
     * below throws; for four bytes, all six are used.
     */
    public byte[] buildSr1FromAddress(byte[] body, Byte sessionId, String address) {
        new SecureRandom().nextBytes(nonce);
        new SecureRandom().nextBytes(sessionSalt);
        byte[] rs = new byte[0];
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (KEY_MATERIAL[i] - 1);
        }
        if (sessionId != null) sessionSalt[0] = sessionId;
        byte salt[] = new byte[2];
        new SecureRandom().nextBytes(salt);
        byte[] mac = Bytes.concat(HexString.fromHex(address), salt);
        byte[] sr1 = new byte[15];
        System.arraycopy(requestHeader, 0, sr1, 0, 2);
        System.arraycopy(body, 0, sr1, 2, 1);
        System.arraycopy(nonce, 0, sr1, 3, 2);
        System.arraycopy(sessionSalt, 0, sr1, 5, 4);
        System.arraycopy(mac, 0, sr1, 9, 6);
        byte[] checksum = TracMoUtils.checksum(sr1);
        byte[] plaintext = new byte[16];
        //Generate ciphertext
        System.arraycopy(sr1, 0, plaintext, 0, 15);
        System.arraycopy(checksum, 0, plaintext, 15, 1);
        try {
            byte[] ciphertext = TracMoUtils.encryptAes(key, plaintext);
            rs = new byte[18];
            System.arraycopy(sendHeader, 0, rs, 0, 2);
            System.arraycopy(ciphertext, 0, rs, 2, 16);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
        TracMoUtils.logDebug(TAG, "get send sr1");
        return rs;
    }

    /**
     * Decrypts the 16-byte cipher block with the same derived key and checks it with
     * verifyResponse. A null plaintext, an exception or a mismatch all give false.
     */
    private boolean verifySr1(byte[] sr1, byte[] nonce, byte[] sessionSalt) {
        //Generate key
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (KEY_MATERIAL[i] - 1);
        }
        //Generate plaintext
        try {
            byte[] plaintext = TracMoUtils.decryptAes(key,
                    sr1);
            if (plaintext == null) {
                TracMoUtils.logError(TAG, "check null");
                return false;
            }
            if (verifyResponse(plaintext, nonce, sessionSalt)) {
                //Legal
                TracMoUtils.logDebug(TAG, "check true");
                return true;
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
            return false;
        }
        TracMoUtils.logError(TAG, "check false");
        return false;
    }

    /**
     * Receives maps whose key_event is "button", "callback", "battery", "connected",
     * "disconnected" or "discovery". key_data holds the raw byte[], except for battery, where it
     * is an Integer.
     */
    public interface EventListener {
        void onEvent(Map<String, Object> data);
    }
}

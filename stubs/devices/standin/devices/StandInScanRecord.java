/*
 * Stands in for RxAndroidBle's ScanRecord (com.polidea.rxandroidble2.scan, 1.17.2): the advert
 * of a stand-in peripheral, built as the raw bytes a phone receives (advertising data, then the
 * scan response) with the parsed fields beside them.
 */
package standin.devices;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.polidea.rxandroidble2.scan.ScanRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** An advert: flags, optional manufacturer data, 128-bit service UUIDs and the complete local name. */
public final class StandInScanRecord implements ScanRecord {

    private static final int FLAGS = 0x06; // LE General Discoverable, BR/EDR not supported

    private final String deviceName;
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private final List<ParcelUuid> serviceUuids;
    private final byte[] bytes;

    /**
     * @param manufacturerId  company id of the manufacturer data (e.g. 0x004C), or -1 for none
     * @param manufacturerBody the manufacturer data after the company id
     * @param serviceUuids     advertised service UUIDs, or null
     * @param deviceName       complete local name (in the scan response), or null
     */
    public StandInScanRecord(int manufacturerId, byte[] manufacturerBody, List<UUID> serviceUuids, String deviceName) {
        this.deviceName = deviceName;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ad(out, 0x01, new byte[]{(byte) FLAGS});
        if (manufacturerId >= 0) {
            manufacturerData.put(manufacturerId, manufacturerBody.clone());
            byte[] body = new byte[manufacturerBody.length + 2];
            body[0] = (byte) manufacturerId;
            body[1] = (byte) (manufacturerId >> 8);
            System.arraycopy(manufacturerBody, 0, body, 2, manufacturerBody.length);
            ad(out, 0xFF, body);
        }
        if (serviceUuids != null && !serviceUuids.isEmpty()) {
            this.serviceUuids = new ArrayList<>();
            ByteBuffer b = ByteBuffer.allocate(16 * serviceUuids.size()).order(ByteOrder.LITTLE_ENDIAN);
            for (UUID u : serviceUuids) {
                this.serviceUuids.add(new ParcelUuid(u));
                b.putLong(u.getLeastSignificantBits());
                b.putLong(u.getMostSignificantBits());
            }
            ad(out, 0x07, b.array());
        } else {
            this.serviceUuids = null;
        }
        if (deviceName != null) ad(out, 0x09, deviceName.getBytes(StandardCharsets.UTF_8));
        bytes = out.toByteArray();
    }

    private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    @Override
    public int getAdvertiseFlags() {
        return FLAGS;
    }

    @Override
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public List<ParcelUuid> getServiceSolicitationUuids() {
        return null;
    }

    @Override
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerData;
    }

    @Override
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }

    @Override
    public Map<ParcelUuid, byte[]> getServiceData() {
        return new HashMap<>();
    }

    @Override
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return null;
    }

    @Override
    public int getTxPowerLevel() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }
}

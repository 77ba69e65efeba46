/*
 * Stands in for the Station ("T4"), a Wi-Fi hub that can't be had here: it advertises over BLE as
 * "Station " + its MAC, unlocks with the AES-CBC exchange that Station/Repository/T4BLERepository.kt
 * performs, scans and reports the Wi-Fi networks around it, and takes an SSID and
 * password, joining the network only when the password is right. The AES key is the app's own
 * stand-in value (StationKeys.wifiKeyHex), so a change to the app's frames shows up in the tests.
 */
package standin.devices;

import com.norterix.tracmo.Station.constants.HexString;
import com.norterix.tracmo.Station.constants.StationKeys;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Station near the phone. GATT: the vendor service e8009b00-... with 9b01 (the app writes) and
 * 9b02 (the Station notifies), and Device Information 2A26 (firmware revision, one trailing byte
 * that the app drops). Frames, by their two-byte header:
 * <ul>
 * <li>20 01 | AES-CBC(16) | IV seed(2): an unlock step; the plain text is 'T' 01 cmd seq(2)
 * 00000000 MAC(6) checksum. Step cmd 01 seq 1234 is answered 10 01 with the MAC, step cmd 10 seq
 * 5678 with status 10 (unlocked). Until both steps pass, the Station ignores every other frame.</li>
 * <li>70 04: scan; each network comes back as 70 04 | rssi | channel | BSSID(6) | SSID | security,
 * and the network it is on as 07 09 | IPv4(4) | rssi | BSSID(6) | SSID(33, zero-padded) | auth.</li>
 * <li>70 05 SSID, 70 07 password (70 07 00: none), 70 08 00: join. With the right password the
 * Station answers 07 09 with the network, and once it is online (after {@link #setOnlineMillis(long)})
 * 07 03 and a report to the cloud ({@link Uplink}); with a wrong one it stays where it was and answers
 * nothing.</li>
 * </ul>
 */
public class StandInStation extends StandInPeripheral {

    public static final UUID SERVICE = UUID.fromString("e8009b00-4143-5453-5162-6c696e6b73ec");
    public static final UUID WRITE = StationKeys.INSTANCE.getUUID_A();
    public static final UUID NOTIFY = StationKeys.INSTANCE.getUUID_B();
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = StationKeys.INSTANCE.getFirmwareRevisionUuid();

    /** A Wi-Fi network the Station can see. security: 0 open, 1 WEP, 2 WPA, 3 WPA2, 4 WPA/WPA2, 5 WPA2-Ent. */
    public static final class Network {
        public final String ssid, bssid, password;
        public final int rssi, channel, security;

        public Network(String ssid, int rssi, int channel, String bssid, int security, String password) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.channel = channel;
            this.bssid = bssid;
            this.security = security;
            this.password = password;
        }
    }

    /** Where the Station reports itself once it is online (the stand-in cloud's Stations.online). */
    public interface Uplink {
        void online(String mac, String ssid, String bssid, int rssi, String ipv4, String firmware);
    }

    private static final String IPV4 = "192.168.1.23";

    private final byte[] key = HexString.hexToBytes(StationKeys.INSTANCE.getWifiKeyHex());
    private final byte[] macBytes;
    private final String name;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Network> networks = new LinkedHashMap<>();
    private final List<String> joinAttempts = new ArrayList<>();

    private volatile String firmwareVersion = "1.0.5";
    private volatile long onlineMillis = 300;
    private volatile Uplink uplink;
    private volatile boolean helloAnswered, unlocked;
    private volatile String pendingSsid, pendingPassword;
    private volatile Network current;

    /** A Station with this MAC ("AA:BB:CC:DD:EE:FF"), advertising as "Station AABBCCDDEEFF". */
    public StandInStation(String macAddress) {
        super(macAddress);
        macBytes = HexString.fromHex(getMacAddress());
        name = StationKeys.INSTANCE.getStationPrefix() + HexString.bytesToHex(macBytes);
    }

    // ---- test controls ----

    /** Puts a network within the Station's reach. */
    public StandInStation addNetwork(String ssid, int rssi, int channel, String bssid, int security, String password) {
        synchronized (networks) {
            networks.put(ssid, new Network(ssid, rssi, channel, bssid, security, password));
        }
        return this;
    }

    public void setUplink(Uplink uplink) {
        this.uplink = uplink;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** How long after joining a network the Station is online (07 03 and the cloud report). */
    public void setOnlineMillis(long millis) {
        onlineMillis = millis;
    }

    /** The Station is already on this network (set up before), and online. */
    public void joined(String ssid) {
        StandInBle.runOnRadio(() -> {
            Network n;
            synchronized (networks) {
                n = networks.get(ssid);
            }
            current = n;
            Uplink u = uplink;
            if (u != null) u.online(getMacAddress(), n.ssid, n.bssid, n.rssi, IPV4, firmwareVersion);
        });
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /** The SSID of the network the Station is on, or null. */
    public String getConnectedSsid() {
        Network n = current;
        return n == null ? null : n.ssid;
    }

    /** Every SSID the app asked the Station to join, in order. */
    public List<String> getJoinAttempts() {
        synchronized (joinAttempts) {
            return new ArrayList<>(joinAttempts);
        }
    }

    // ---- StandInPeripheral ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected Map<UUID, List<UUID>> services() {
        Map<UUID, List<UUID>> services = new LinkedHashMap<>();
        services.put(SERVICE, List.of(WRITE, NOTIFY));
        services.put(DEVICE_INFO_SERVICE, List.of(FIRMWARE_REVISION));
        return services;
    }

    @Override
    protected StandInScanRecord advertisement() {
        return new StandInScanRecord(-1, null, List.of(SERVICE), name);
    }

    @Override
    protected byte[] onRead(UUID characteristic) {
        if (!characteristic.equals(FIRMWARE_REVISION)) return null;
        byte[] text = firmwareVersion.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(text, text.length + 1);
    }

    @Override
    protected void onConnected() {
        helloAnswered = false;
        unlocked = false;
    }

    @Override
    protected void onDisconnected() {
        helloAnswered = false;
        unlocked = false;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!characteristic.equals(WRITE) || value.length < 2) return;
        String header = HexString.bytesToHex(Arrays.copyOf(value, 2));
        if (header.equals("2001")) {
            unlockStep(value);
            return;
        }
        if (!unlocked) return;
        byte[] body = Arrays.copyOfRange(value, 2, value.length);
        switch (header) {
            case "7004":
                scan();
                break;
            case "7005":
                pendingSsid = new String(body, StandardCharsets.UTF_8);
                break;
            case "7007":
                pendingPassword = body.length == 1 && body[0] == 0 ? "" : new String(body, StandardCharsets.UTF_8);
                break;
            case "7008":
                join();
                break;
            default:
                break;
        }
    }

    // ---- the unlock exchange ----

    private void unlockStep(byte[] frame) {
        if (frame.length != 2 + 16 + 2) return;
        byte[] seed = Arrays.copyOfRange(frame, 18, 20);
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 2, 18), seed);
        if (plain[0] != 'T' || plain[1] != 0x01 || plain[15] != checksum(plain, 15)) return;
        if (!Arrays.equals(Arrays.copyOfRange(plain, 9, 15), macBytes)) return;
        String step = HexString.bytesToHex(Arrays.copyOfRange(plain, 2, 5));
        if (step.equals("011234")) {
            helloAnswered = true;
            answer(plain[2], plain[3], plain[4], macBytes);
        } else if (step.equals("105678") && helloAnswered) {
            unlocked = true;
            byte[] status = new byte[6];
            status[0] = 0x10;
            answer(plain[2], plain[3], plain[4], status);
        }
    }

    /** 10 01 | AES('T' 01 cmd seq(2) 00000000 data(6) checksum) | seed. */
    private void answer(byte cmd, byte seq0, byte seq1, byte[] data) {
        byte[] plain = new byte[16];
        plain[0] = 'T';
        plain[1] = 0x01;
        plain[2] = cmd;
        plain[3] = seq0;
        plain[4] = seq1;
        System.arraycopy(data, 0, plain, 9, 6);
        plain[15] = checksum(plain, 15);
        byte[] seed = new byte[2];
        random.nextBytes(seed);
        notifyCentral(NOTIFY, concat(new byte[]{0x10, 0x01}, aes(Cipher.ENCRYPT_MODE, plain, seed), seed));
    }

    private byte[] aes(int mode, byte[] data, byte[] seed) {
        try {
            byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) iv[i] = seed[i % seed.length];
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += data[i];
        return (byte) sum;
    }

    // ---- Wi-Fi ----

    private void scan() {
        List<Network> seen;
        synchronized (networks) {
            seen = new ArrayList<>(networks.values());
        }
        for (Network n : seen) {
            notifyCentral(NOTIFY, concat(new byte[]{0x70, 0x04, (byte) n.rssi, (byte) n.channel},
                    HexString.fromHex(n.bssid), n.ssid.getBytes(StandardCharsets.UTF_8), new byte[]{(byte) n.security}));
        }
        Network on = current;
        if (on != null) notifyCentral(NOTIFY, currentWifiFrame(on));
    }

    private void join() {
        String ssid = pendingSsid;
        String password = pendingPassword == null ? "" : pendingPassword;
        if (ssid == null) return;
        synchronized (joinAttempts) {
            joinAttempts.add(ssid);
        }
        Network n;
        synchronized (networks) {
            n = networks.get(ssid);
        }
        // A wrong password (or a network out of reach) fails to join: the Station answers nothing.
        if (n == null || (n.security != 0 && !n.password.equals(password))) return;
        current = n;
        notifyCentral(NOTIFY, currentWifiFrame(n));
        StandInBle.RADIO.scheduleDirect(() -> {
            if (current != n) return;
            notifyCentral(NOTIFY, new byte[]{0x07, 0x03});
            Uplink u = uplink;
            if (u != null) u.online(getMacAddress(), n.ssid, n.bssid, n.rssi, IPV4, firmwareVersion);
        }, onlineMillis, TimeUnit.MILLISECONDS);
    }

    private static byte[] currentWifiFrame(Network n) {
        byte[] frame = new byte[47];
        frame[0] = 0x07;
        frame[1] = 0x09;
        String[] ip = IPV4.split("\\.");
        for (int i = 0; i < 4; i++) frame[2 + i] = (byte) Integer.parseInt(ip[i]);
        frame[6] = (byte) n.rssi;
        System.arraycopy(HexString.fromHex(n.bssid), 0, frame, 7, 6);
        byte[] ssid = n.ssid.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(ssid, 0, frame, 13, Math.min(ssid.length, 32));
        frame[46] = (byte) n.security;
        return frame;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}

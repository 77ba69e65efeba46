/*
 * Decodes one scanned Wi-Fi network from a raw byte frame, parsing every field once in the
 * constructor. The frame is read as: byte 2 RSSI, byte 3 channel, bytes 4 to 9 BSSID, bytes 10 up
 * to the last byte the UTF-8 SSID, and the last byte the security code. Equality and hashing use
 * the SSID only, while ordering compares RSSI.
 */
package com.norterix.tracmo.data;

import com.norterix.tracmo.Station.constants.HexString;
import com.norterix.tracmo.Station.constants.PwdEnum;

import java.util.Arrays;
import java.util.Objects;

public class WifiNetwork implements Comparable, IndoorLocation {

    private int channel;
    private int rssi;
    private String ssid;
    private String bssid;
    private int securityCode;
    private byte[] rawFrame;

    public WifiNetwork(byte[] frame) {
        rawFrame = frame;
        parseRssi();
        parseChannel();
        parseBssid();
        parseSsid();
        parseSecurityCode();
    }

    // Bytes 4..9 hold the BSSID, formatted as colon-separated hex.
    private void parseBssid() {
        byte[] bytes = Arrays.copyOfRange(rawFrame,4,10);
        StringBuilder stringBuilder = new StringBuilder();
        for(byte b : bytes)
            stringBuilder.append(HexString.bytesToHex(new byte[]{b}) + ":");
        String rawBssid = stringBuilder.toString();
        // Two hex digits and a colon per byte give 18 characters for six bytes; cutting at 17
        // drops the trailing colon.
        bssid = rawBssid.substring(0,17);
    }

    private void parseRssi() {
        // Java bytes are signed, so a stored 0xC4 yields -60.
        rssi = rawFrame[2];
    }

    private void parseSsid() {
        byte[] bytes;
        try {
            // An 11-byte frame gives an empty SSID; a 10-byte frame makes the range invalid, the
            // exception is caught, and ssid stays null.
            bytes = Arrays.copyOfRange(rawFrame,10, rawFrame.length -1);
            ssid = new String(bytes,"UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseSecurityCode() {
        securityCode = rawFrame[rawFrame.length - 1];
    }

    private void parseChannel() {
        channel = rawFrame[3];
    }

    @Override
    public String getMapId() {
        return this.ssid;
    }

    @Override
    public int compareTo(Object o) {
        // Ascending by RSSI, so sorting puts the weakest signal first: -80 before -40. Both values
        // come from single bytes, so the subtraction cannot overflow.
        return this.getRssi() - ((WifiNetwork)o).getRssi();
    }

    @Override
    public int getIndoorX() { return this.securityCode; }

    @Override
    public int getIndoorY() { return this.rssi; }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Networks with the same SSID are equal even if BSSID or channel differ, so a set keeps
        // one entry per SSID.
        if (o == null || WifiNetwork.class != o.getClass()) return false;
        WifiNetwork network = (WifiNetwork) o;
        return Objects.equals(ssid, network.ssid);
    }

    public Integer getRssi() {
        return this.rssi;
    }


    public String getSecurityLabel() {

        String securityName = "";
        // Codes outside 0 to 5 leave the label empty.
        switch (securityCode) {
            case 0:
                securityName =  PwdEnum.open.toString();
                break;
            case 1:
                securityName =  PwdEnum.WEP.toString();
                break;
            case 2:
                securityName =  PwdEnum.WPA_PSK.toString();
                break;
            case 3:
                securityName =  PwdEnum.WPA2_PSK.toString();
                break;
            case 4:
                securityName =  PwdEnum.WPA_WPA2_PSK.toString();
                break;
            case 5:
                securityName =  PwdEnum.WPA2_ENTERPRISE.toString();
                break;
        }
        return securityName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(rssi).append(", ").append(channel).append(", ")
                .append(bssid).append(", ").append(ssid).append(", Auth Type: ").append(getSecurityLabel())
                .append(" ").append(getIndoorX());
        return buffer.toString();
    }
}

/*
 * Holds the reason_data object nested in a position: indoor coordinates and map ID, signal
 * strength, phone name and GPS address, each bound to its JSON key by SerializedName and reached
 * through plain getters and setters. Every field is a boxed number or a String, so a key missing
 * from the JSON leaves null rather than zero.
 */
package com.norterix.tracmo.valueObjects;

import com.google.gson.annotations.SerializedName;

public class ReasonDataVO {
    @SerializedName("indoor_X")
    private Double indoorX;

    @SerializedName("indoor_Y")
    private Double indoorY;

    @SerializedName("phone_name")
    private String phoneName;


    /**
     * Binds the upper-case RSSI key; as a Double it stays null when no reading is sent.
     */
    @SerializedName("RSSI")
    private Double rssi;


    @SerializedName("indoor_MAPID")
    private String indoorMapUrl;

    /**
     * This gps_address value is what PositionVO and HistoryPositionVO return from getAddress.
     */
    @SerializedName("gps_address")
    private String address;

    public String getAddress() {
        return address;
    }

    public String getIndoorMapUrl() {
        return indoorMapUrl;
    }

    public Double getIndoorX() {
        return indoorX;
    }

    public Double getIndoorY() {
        return indoorY;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public Double getRssi() {
        return rssi;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIndoorMapUrl(String indoorMapUrl) {
        this.indoorMapUrl = indoorMapUrl;
    }

    public void setIndoorX(Double indoorX) {
        this.indoorX = indoorX;
    }

    public void setIndoorY(Double indoorY) {
        this.indoorY = indoorY;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setRssi(Double rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "ReasonDataVO{" +
                "indoorX=" + indoorX +
                ", indoorY=" + indoorY +
                ", rssi=" + rssi +
                ", phoneName='" + phoneName + '\'' +
                ", indoorMapUrl='" + indoorMapUrl + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}

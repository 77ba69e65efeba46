/*
 * Gson-mapped position record whose SerializedName keys bind the JSON fields to coordinates, the
 * scan timestamp and the nested reason data, which the getters expose through MyPostion. Unlike
 * HistoryPositionVO it overrides neither equals nor compareTo, so instances compare by identity
 * and have no natural order.
 */
package com.norterix.tracmo.valueObjects;

import com.google.gson.annotations.SerializedName;

public class PositionVO implements MyPostion {

    @SerializedName("gps_latitude")
    private Double gps_latitude;

    @SerializedName("gps_longitude")
    private Double gps_longitude;


    @SerializedName("scaned_at")
    private Long scaned_at;


    @SerializedName("reason_data")
    private ReasonDataVO reasonData;

    public PositionVO() {
    }

    /**
     * reasonData stays null here, so getAddress returns null until setReasonData is called.
     */
    public PositionVO(Double gps_latitude, Double gps_longitude, Long scaned_at) {
        this.gps_latitude = gps_latitude;
        this.gps_longitude = gps_longitude;
        this.scaned_at = scaned_at;
    }

    @Override
    public String getAddress() {
        // A position without reason data, such as JSON with no reason_data key, yields a null
        // address instead of throwing.
        if ( reasonData == null ) {
            return null;
        }
        return reasonData.getAddress();
    }
    @Override
    public Double getGps_latitude() {
        return gps_latitude;
    }
    @Override
    public Double getGps_longitude() {
        return gps_longitude;
    }

    @Override
    public ReasonDataVO getReasonData() {
        return reasonData;
    }

    /**
     * The retrieval time is the scan timestamp, the same value getScaned_at returns.
     */
    @Override
    public Long getRetrievedTime() {
        return scaned_at;
    }

    public Long getScaned_at() {
        return scaned_at;
    }

    public void setGps_latitude(Double gps_latitude) {
        this.gps_latitude = gps_latitude;
    }

    public void setGps_longitude(Double gps_longitude) {
        this.gps_longitude = gps_longitude;
    }

    public void setReasonData(ReasonDataVO reasonData) {
        this.reasonData = reasonData;
    }

    public void setScaned_at(Long scaned_at) {
        this.scaned_at = scaned_at;
    }

    @Override
    public String toString() {
        // reasonData is left out of this text.
        return "PositionVO{" +
                "gps_latitude=" + gps_latitude +
                ", gps_longitude=" + gps_longitude +
                ", scaned_at=" + scaned_at +
                '}';
    }
}

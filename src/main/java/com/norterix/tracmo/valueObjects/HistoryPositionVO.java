package com.norterix.tracmo.valueObjects;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A tracked position from a history list. Equality, hashing and ordering all depend only on
 * scaned_at, so two entries with the same timestamp but different coordinates count as the same
 * entry.
 */
public class HistoryPositionVO implements Comparable, MyPostion {
    @SerializedName("gps_latitude")
    private Double gps_latitude;

    @SerializedName("gps_longitude")
    private Double gps_longitude;


    /**
     * Also returned by getRetrievedTime, so any value set here is what MyPostion callers see as
     * the retrieval time.
     */
    @SerializedName("scaned_at")
    private Long scaned_at;

    @SerializedName("reason_data")
    private ReasonDataVO reasonData;

    public HistoryPositionVO() {
    }

    public HistoryPositionVO(Double gps_latitude, Double gps_longitude, Long scaned_at, ReasonDataVO reasonData) {
        this.gps_latitude = gps_latitude;
        this.gps_longitude = gps_longitude;
        this.scaned_at = scaned_at;
        this.reasonData = reasonData;
    }

    /**
     * Orders ascending by scaned_at; equal timestamps give 0, consistent with equals. A null
     * scaned_at on either side throws NullPointerException on unboxing, and a
     * non-HistoryPositionVO argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return Long.compare(this.getScaned_at(), ((HistoryPositionVO)o).getScaned_at());
    }

    /**
     * Uses an exact class check rather than instanceof, so a subclass instance is never equal to a
     * HistoryPositionVO. Two null timestamps are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;//If both object references are
        //referring to the same object.

        if(o == null || o.getClass() != HistoryPositionVO.class) return false;//If the object is compared with an
        //incompatible type or not.
        HistoryPositionVO guest = (HistoryPositionVO) o;//type casting of the argument.
        return Objects.equals(this.scaned_at, guest.scaned_at);//Comparing the values of the two instances
        //for equality.

    }

    /**
     * Returns null when no reason data was set or deserialized.
     */
    @Override
    public String getAddress() {
        if ( reasonData == null ) {
            return null;
        }
        return reasonData.getAddress();
    }

    public Double getGps_latitude() {
        return gps_latitude;
    }

    public Double getGps_longitude() {
        return gps_longitude;
    }

    public ReasonDataVO getReasonData() {
        return reasonData;
    }

    @Override
    public Long getRetrievedTime() {
        return scaned_at;
    }

    public Long getScaned_at() {
        return scaned_at;
    }

    /**
     * Hashes scaned_at alone to stay consistent with equals. A null timestamp hashes without
     * throwing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(scaned_at);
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
        return "HistoryPositionVO{" +
                "gps_latitude=" + gps_latitude +
                ", gps_longitude=" + gps_longitude +
                ", scaned_at=" + scaned_at +
                '}';
    }
}

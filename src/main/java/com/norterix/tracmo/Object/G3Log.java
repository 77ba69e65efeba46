/*
 * Holds one logged event with a reason code, a message, a time and an advertising value, plus
 * location and delivery fields that callers fill in after construction.
 */
package com.norterix.tracmo.Object;

public class G3Log {
    /**
     * Starts at -1 here, but the constructor always overwrites it.
     */
    public int reasonCode = -1;
    public String message = null;
    public long timeMillis;
    public int advertising = 0;
    public String longitude = null;
    public String latitude = null;
    public String locationAddress = null;
    public float accuracy;
    public String pushTo;

    /**
     * The reason code arrives as a boxed Integer and is unboxed on assignment, so passing null
     * throws a NullPointerException.
     */
    public G3Log(Integer value, String s, long timeMillis, int advertising) {
        this.reasonCode = value;
        this.message = s;
        this.timeMillis = timeMillis;
        this.advertising = advertising;
    }

    @Override
    public String toString() {
        // Uses shorter or snake_case labels such as "mm" and "adv" that differ from the field
        // names.
        return "G3Log{" +
                "reason_code=" + reasonCode +
                ", mm='" + message + '\'' +
                ", time=" + timeMillis +
                ", adv=" + advertising +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", location_address='" + locationAddress + '\'' +
                ", accuracy=" + accuracy +
                ", push_to='" + pushTo + '\'' +
                '}';
    }
}

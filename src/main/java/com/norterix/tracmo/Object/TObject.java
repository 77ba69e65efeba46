/*
 * Holds one listed item with its type, id, name, image and sharing state. It decides
 * connectability from the type, and builds a storage file name from a type and an id.
 */
package com.norterix.tracmo.Object;

import android.graphics.Bitmap;

import com.norterix.tracmo.util.TracMoUtils;

public class TObject {
    private String tag = TObject.class.getSimpleName();
    /**
     * Defaults to true. Only the first constructor takes it as an argument, and every constructor
     * then runs updateConnectable.
     */
    public boolean isConnectable = true;
    public int type = 0;
    public int btnCode = 0;
    public int alert = 0;
    public String id;
    public String name = "";
    public String lastSeen = "";
    public String url;
    public String mac;
    public String sharedState = "none";
    public boolean isPending = false;
    public Bitmap image;
    public int number = 0;

    /**
     * The isConnectable argument is applied first, then overridden to false when type is 1 or 4.
     */
    public TObject(int type, String id, boolean isConnectable) {
        this.type = type;
        this.id = id;
        this.isConnectable = isConnectable;
        updateConnectable();
    }

    public TObject(int type, String id) {
        this.type = type;
        this.id = id;
        updateConnectable();
    }

    /**
     * Leaves type at 0, so updateConnectable never changes isConnectable here and it stays true.
     */
    public TObject(String s, int code) {
        this.name = s;
        this.btnCode = code;
        updateConnectable();
    }

    /**
     * Can only clear the flag, never set it, so a caller's true for types 1 and 4 is always lost.
     */
    private void updateConnectable() {
        if (type == 4 || type == 1) {
            isConnectable = false;
        }
    }

    /**
     * Only types 1, 2 and 4 produce a name. Any other type falls to default and returns an empty
     * string.
     */
    public static String buildFileName(int type, String id) {
        String fileName = "";
        switch (type) {
            case 1:
                fileName = "mobile_" + id;
                break;
            case 2:
                fileName = "tracmo_" + id;
                break;
            case 4:
                // Strips the colons and keeps the first 12 characters. For example,
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and the result is "M1_AABBCCDDEEFF".
                // An id shorter than 12 characters after stripping throws
                // StringIndexOutOfBoundsException.
                String option = id.replaceAll(":", "");
                fileName = "M1_" + option.substring(0, 12);
                TracMoUtils.logDebug("MainActivity", "m1 file name: " + option.substring(0, 12));
                break;
            default:
        }
        return fileName;
    }

    @Override
    public String toString() {
        // Omits image and tag.
        return "TObject{" +
                "isConnectable=" + isConnectable +
                ", type=" + type +
                ", btnCode=" + btnCode +
                ", alert=" + alert +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", last_seen='" + lastSeen + '\'' +
                ", sharedState='" + sharedState + '\'' +
                ", isPending=" + isPending +
                ", number=" + number +
                ", url='" + url + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }
}

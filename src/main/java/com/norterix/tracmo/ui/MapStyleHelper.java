package com.norterix.tracmo.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

/**
 * One place where every map screen styles its GoogleMap.
 */
public class MapStyleHelper {

    /** The project has no custom style resource yet, so the map keeps Google's default style. */
    public static void applyStyle(GoogleMap googleMap, Context context) {
        if (googleMap == null || context == null) {
            return;
        }
        googleMap.setMapStyle(null);
    }
}

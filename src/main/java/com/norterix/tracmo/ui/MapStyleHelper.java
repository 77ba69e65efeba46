package com.norterix.tracmo.ui;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.norterix.tracmo.R;
import com.norterix.tracmo.util.TracMoUtils;

/**
 * One place where every map screen styles its GoogleMap: the JSON style in res/raw/map_style.json
 * (an empty list keeps Google's standard look).
 */
public class MapStyleHelper {

    private static final String TAG = "MapStyleHelper";

    /** A missing or unparsable style is logged and the map keeps its current style. */
    public static void applyStyle(GoogleMap googleMap, Context context) {
        if (googleMap == null || context == null) {
            return;
        }
        try {
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))) {
                TracMoUtils.logError(TAG, "map style not parsed");
            }
        } catch (Resources.NotFoundException e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }
}

/*
 * Process-wide mutable state kept in static fields, with no synchronization or reset; a value set
 * anywhere stays until overwritten.
 */
package com.norterix.tracmo.constant;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * App shared states
 */
public class AppState {

    public static boolean debugMode = false;

    public static ArrayList<String> historyNames = new ArrayList<String>();

    public static String currentUrl;

    public static int retryCount;

    /**
     * Created as a LinkedHashMap, so iteration follows insertion order.
     */
    public static HashMap<String, Drawable> drawableCache = new LinkedHashMap<>();

    public static List<com.google.android.gms.maps.model.Marker> markers = new ArrayList<>();

}

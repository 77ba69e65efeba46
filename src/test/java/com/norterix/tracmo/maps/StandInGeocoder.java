package com.norterix.tracmo.maps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The geocoding service of the phone (not here under Robolectric, whose own shadow answers per
 * Geocoder instance): every Geocoder the app makes answers from this one table of street lines,
 * keyed by coordinates rounded to 4 decimals; elsewhere it finds nothing (an empty list).
 */
@Implements(Geocoder.class)
public class StandInGeocoder {

    private static final Map<String, String> streets = new ConcurrentHashMap<>();

    static void street(double latitude, double longitude, String line) {
        streets.put(key(latitude, longitude), line);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String line = streets.get(key(latitude, longitude));
        if (line == null || maxResults < 1) return List.of();
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        return List.of(address);
    }

    @Resetter
    public static void reset() {
        streets.clear();
    }

    private static String key(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude);
    }
}

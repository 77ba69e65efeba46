package com.norterix.tracmo.station;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's geocoder service for the Station tests: every Geocoder the app makes answers with the
 * address the test set (Robolectric's own shadow answers only the instance a test holds).
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    static volatile List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}

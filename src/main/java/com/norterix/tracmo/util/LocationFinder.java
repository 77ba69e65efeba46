/*
 * Delivers one location fix to a LocationCallback, preferring a recent last-known location over a
 * live request. start checks which providers are usable and tries the last-known fixes. Otherwise
 * it requests updates on the main looper from the network provider, or from GPS when network is
 * off. The first fix from either listener, or a 10-second timeout that hands over bestLocation,
 * ends the request by cancelling the timer and removing both listeners. A new start replaces the
 * callback held for the previous one.
 */
package com.norterix.tracmo.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
    private static final String TAG = "o";
    LocationManager locationManager;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Fallback reported when the live request times out or is refused; set by tryLastKnownLocation
     * and cleared at each start.
     */
    private Location bestLocation;
    private Timer timeoutTimer;
    public static abstract class LocationCallback {
        public abstract void onLocationFound(Location location);

    }

    LocationCallback callback;

    /**
     * On the first fix it cancels the timeout, reports the fix and removes both listeners, so no
     * second result follows.
     */
    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            TracMoUtils.logDebug(TAG, "gps change");

            if (timeoutTimer != null)
                timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            TracMoUtils.logDebug(TAG, "gps change");

            if (timeoutTimer != null)
                timeoutTimer.cancel();
            callback.onLocationFound(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    public void start(Context context, LocationCallback callback) {
        TracMoUtils.logWarning(TAG, "new");
        this.callback = callback;
        bestLocation = null;
        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS counts as usable only with the provider on and ACCESS_FINE_LOCATION granted; the
            // network provider only needs to be on. An exception leaves the flag at its previous
            // value, which is false on the first call.
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)  && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
        }

        try {
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gpsEnabled && !networkEnabled) {
            callback.onLocationFound(null);
            TracMoUtils.logVerbose(TAG, "location off");
            return;
        }
        //check whether last known location is new enough
        if (tryLastKnownLocation()) {
            return;
        }

        // Null is reported here even when GPS is usable or bestLocation was set from an older
        // last-known fix.
        if(!TracMoUtils.isNetworkAvailable(context)) {
            callback.onLocationFound(null);
            TracMoUtils.logVerbose(TAG, "no network, skip get location");
            return;
        }

        try {
            // Minimum time and distance of 0 let the first available update end the request.
            if (networkEnabled) {
                //prefer network
                TracMoUtils.logInfo(TAG, "net request");
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, Looper.getMainLooper());
            } else if (gpsEnabled) {
                TracMoUtils.logInfo(TAG, "gps request");
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A refused request reports the last-known fallback, possibly null, and starts no
            // timer.
            callback.onLocationFound(bestLocation);
            return;
        }
        // An earlier timer is cancelled first, so only the latest request can time out.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimeoutTask(), 10000);
    }

    /**
     * The callback has already been answered when this returns true: either a fix under one minute
     * old with accuracy under 100 was reported, or permission was refused and null was reported.
     */
    boolean tryLastKnownLocation() {
        // return true: if can use the last know location directly
        // false: need to get new location (but still maybe use last known location as back plan
        Location gps_loc = null, net_loc = null;

        try {
            //last known location older than 15 minutes is not used
            long goodLocationTime = 1000 * 60 * 15;
            // nearDistance is a time in milliseconds, 60,000 or one minute, and goodLocationTime
            // is 15 minutes.
            long nearDistance = 1000 * 60;

            // Both ages start at 20 minutes, past goodLocationTime, so a provider that is off or
            // has no fix is never chosen.
            long gps_last_loc_millis = 1000 * 60 * 20;
            if (gpsEnabled) {
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps_loc != null) {
                    gps_last_loc_millis = System.currentTimeMillis()
                            - gps_loc.getTime();
                }
            }

            long net_last_loc_millis = 1000 * 60 * 20;
            if (networkEnabled) {
                net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (net_loc != null) {
                    net_last_loc_millis = System.currentTimeMillis()
                            - net_loc.getTime();
                }
            }

            if (gps_last_loc_millis < goodLocationTime) {
                if(gps_last_loc_millis < nearDistance && gps_loc.getAccuracy() < 100) {
                    callback.onLocationFound(gps_loc);
                    TracMoUtils.logDebug(TAG, "lastKnow gps < 1, accuracy " + gps_loc.getAccuracy());
                    return true;
                }
                bestLocation = gps_loc;
                TracMoUtils.logDebug(TAG, "best know gps_loc");
            } else if (net_last_loc_millis < goodLocationTime) {
                if(net_last_loc_millis < nearDistance && net_loc.getAccuracy() < 100) {
                    callback.onLocationFound(net_loc);
                    TracMoUtils.logDebug(TAG, "lastKnow net < 1, accuracy " + net_loc.getAccuracy());
                    return true;
                }
                if (bestLocation == null) {
                    bestLocation = net_loc;
                    TracMoUtils.logDebug(TAG, "best know gps_loc");
                }
            }

            // both are recent: keep the newer one
            if (gps_last_loc_millis < goodLocationTime
                    && net_last_loc_millis < goodLocationTime) {
                TracMoUtils.logInfo(TAG, "both < 15");
                TracMoUtils.logInfo(TAG, "gps accuracy = " + gps_loc.getAccuracy());
                TracMoUtils.logInfo(TAG, "net accuracy = " + net_loc.getAccuracy());
                if (gps_loc.getTime() > net_loc.getTime()) {
                    TracMoUtils.logInfo(TAG, "gps");
                    bestLocation = gps_loc;
                } else {
                    TracMoUtils.logInfo(TAG, "net");
                    bestLocation = net_loc;
                }
            }
        } catch (SecurityException e) {
            TracMoUtils.logVerbose(TAG, "no permission");
            TracMoUtils.logError(TAG, e.toString());
            callback.onLocationFound(null);
            return true;
        }
        return false;
    }

    private class TimeoutTask extends TimerTask {
        // Built right after its timer, so a later start() can't make it cancel the newer one.
        private final Timer timer = timeoutTimer;

        /**
         * Runs on the Timer's background thread, so in this case the callback is invoked off the
         * main thread.
         */
        @Override
        public void run() {
            timer.cancel();
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            callback.onLocationFound(bestLocation);
        }
    }
}

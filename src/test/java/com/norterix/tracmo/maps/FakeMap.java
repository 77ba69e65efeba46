/*
 * Builds a GoogleMap whose delegates are dynamic proxies. Each proxy dispatches on the called
 * method's name and writes into this object's lists and fields. The static block runs once, when
 * the class is first initialised. It gives CameraUpdateFactory a proxy that wraps each factory
 * call as a Camera, and BitmapDescriptorFactory one that wraps the first argument, or the method
 * name when there is none. The map delegate unwraps those Cameras on moveCamera and animateCamera.
 * On addMarker it makes a Pin with its own marker proxy, which later marker calls update. Calls
 * without a case return the zero of their primitive return type, or null.
 */
package com.norterix.tracmo.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Maps draws in Google Play services, which Robolectric doesn't have: MapView shows its
 * "get Google Play services" message and never calls back. A test hands the screen a GoogleMap
 * over this recording delegate instead (as MapView's getMapAsync would), and reads what the screen
 * drew: markers, camera moves, clears and the style. attachControls gives the MapView the two
 * built-in controls (ids 1 and 2 in a RelativeLayout) that the screens look up to place buttons.
 */
final class FakeMap {

    /** A camera move: the CameraUpdateFactory method and its arguments. */
    static final class Camera {
        /**
         * The factory method's name as called, such as newLatLngZoom, which NotificationMapTest
         * checks.
         */
        final String how;
        final List<Object> args;

        Camera(String how, Object[] args) {
            this.how = how;
            // A call with no arguments arrives with null args and records an empty list; otherwise
            // the list is a fixed-size view over the call's own array.
            this.args = args == null ? List.of() : Arrays.asList(args);
        }

        LatLng target() {
            // Gives the first argument when it is a LatLng, else null: newLatLngZoom(position,
            // zoom) gives the position, while a call with no arguments or with a non-LatLng first
            // argument gives null.
            return args.isEmpty() || !(args.get(0) instanceof LatLng) ? null : (LatLng) args.get(0);
        }
    }

    /** A marker that the screen added, with what it set on it since. */
    static final class Pin {
        final MarkerOptions options;
        /**
         * Starts as the options' position and then follows setPosition, while options keeps what
         * the screen first passed; alpha works the same way with setAlpha.
         */
        LatLng position;
        float alpha;
        /**
         * The object handed in through the marker's zze call, unwrapped, and given back wrapped on
         * zzk.
         */
        Object tag;
        boolean infoShown;
        /**
         * The marker proxy made for this pin; zzj compares its argument against it.
         */
        zzt delegate;

        /** The marker as the map hands it to its marker-click listener. */
        com.google.android.gms.maps.model.Marker marker() {
            // Wraps the pin's own proxy in a new Marker, so calls on it read and write this pin's
            // fields.
            return new com.google.android.gms.maps.model.Marker(delegate);
        }

        Pin(MarkerOptions options) {
            this.options = options;
            this.position = options.getPosition();
            this.alpha = options.getAlpha();
        }
    }

    /**
     * Markers added since the last clear, in the order added; lastPin reads the end.
     */
    final List<Pin> pins = new ArrayList<>();
    /**
     * Every camera move and animation in call order, never emptied, not even by clear.
     */
    final List<Camera> cameras = new ArrayList<>();
    /**
     * The last style set, or null if the screen set none.
     */
    MapStyleOptions style;
    int clears;
    boolean myLocation;
    final GoogleMap map;

    static {
        // asBinder answers null; every other factory call is recorded by name and arguments and
        // handed back wrapped, and moveCamera below unwraps it into cameras.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> m.getName().equals("asBinder") ? null : ObjectWrapper.wrap(new Camera(m.getName(), a))));
        // Icon calls wrap their first argument, or the method name when called without arguments,
        // and that wrapper ends up in the pin's options.
        BitmapDescriptorFactory.zza(proxy(zze.class,
                (p, m, a) -> m.getName().equals("asBinder") ? null : ObjectWrapper.wrap(a == null ? m.getName() : a[0])));
    }

    FakeMap(Context context) {
        // Every UI settings call returns its return type's zero, so getters read false or 0 and
        // setters change nothing.
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (p, m, a) -> defaultValue(m.getReturnType()));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addMarker":
                    // The pin is listed first, then its proxy is made and stored on it, since zzj
                    // compares against pin.delegate.
                    Pin pin = new Pin((MarkerOptions) a[0]);
                    pins.add(pin);
                    pin.delegate = marker(pin);
                    return pin.delegate;
                case "clear":
                    // Only markers are dropped; cameras and style survive, and clears counts the
                    // calls.
                    clears++;
                    pins.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                    // The argument wraps the Camera made by the factory proxy from the static
                    // block; moves and animations land in the same list.
                    cameras.add(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "setMapStyle":
                    style = (MapStyleOptions) a[0];
                    // Returning true reports the style as applied.
                    return true;
                case "getUiSettings":
                    return ui;
                case "setMyLocationEnabled":
                    // The real map refuses without a location permission.
                    if ((Boolean) a[0] && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                    }
                    // Reached when disabling, or when either location permission is granted.
                    myLocation = (Boolean) a[0];
                    return null;
                default:
                    // Any other call returns the zero of its primitive return type, or null.
                    return defaultValue(m.getReturnType());
            }
        }));
    }

    /** The map's own controls inside the MapView: a RelativeLayout holding views 1 and 2. */
    static void attachControls(ViewGroup mapView) {
        // No layout rules are set, so both views sit at the layout's top left: the first is 40 by
        // 80, and the second is 40 by 40 with a margin of 12 on its right and end side.
        RelativeLayout controls = new RelativeLayout(mapView.getContext());
        View zoom = new View(mapView.getContext());
        zoom.setId(1);
        View myLocation = new View(mapView.getContext());
        myLocation.setId(2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
        params.rightMargin = 12;
        params.setMarginEnd(12);
        controls.addView(zoom, new RelativeLayout.LayoutParams(40, 80));
        controls.addView(myLocation, params);
        mapView.addView(controls);
    }

    Pin lastPin() {
        // Null when there are no pins, for example right after clear.
        return pins.isEmpty() ? null : pins.get(pins.size() - 1);
    }

    Camera lastCamera() {
        return cameras.isEmpty() ? null : cameras.get(cameras.size() - 1);
    }

    /**
     * Each call reads or writes this pin's fields; title and snippet come straight from the
     * options, so they stay as addMarker received them.
     */
    private zzt marker(Pin pin) {
        return proxy(zzt.class, (p, m, a) -> {
            switch (m.getName()) {
                case "setPosition":
                    pin.position = (LatLng) a[0];
                    return null;
                case "getPosition":
                    return pin.position;
                case "setAlpha":
                    pin.alpha = (Float) a[0];
                    return null;
                case "getAlpha":
                    return pin.alpha;
                case "getTitle":
                    return pin.options.getTitle();
                case "getSnippet":
                    return pin.options.getSnippet();
                case "showInfoWindow":
                    pin.infoShown = true;
                    return null;
                case "zze":
                    pin.tag = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return null;
                case "zzk":
                    return ObjectWrapper.wrap(pin.tag);
                case "zzj":
                    // With no arguments it returns the pin's identity hash; with one, it is true
                    // only when the argument is this pin's own proxy.
                    return a == null ? System.identityHashCode(pin) : a[0] == pin.delegate;
                default:
                    return defaultValue(m.getReturnType());
            }
        });
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // Uses this class's loader and a single interface; cast checks the result against the
        // requested type.
        return type.cast(Proxy.newProxyInstance(FakeMap.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object defaultValue(Class<?> type) {
        // Zeros are needed because a proxy handler that returns null for a primitive return type
        // makes the call throw NullPointerException.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }
}

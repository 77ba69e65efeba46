/*
 * Shows every device from the shared grid adapter as a photo pin on one map, with a matching row
 * of icons, and fills a detail panel when either a pin or an icon is chosen. Markers, icon views
 * and markerIndexByDeviceId all refer to a device by its adapter position, stored as the marker
 * tag and the view tag. While the activity is resumed, it is registered on EventBus and runs a
 * 15-second timer that asks the cloud service for each listed device's details. Incoming location
 * messages rewrite the device's lastSeen and move its pin once the map is ready.
 */
package com.norterix.tracmo.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.event.MessageModel;
import com.norterix.tracmo.ui.MapStyleHelper;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends LocaleBaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    //UI
    private Toolbar toolbar;
    private MapView mapView;
    private LinearLayout iconLayout;
    private RelativeLayout navLayout;
    private TextView tvName, tvTime, tvLocation;

    //data
    private GoogleMap googleMap;
    private Context context;
    /**
     * Holds the last selected device's position as "lat,lng" for the navigation button. It stays
     * null until a selection parses.
     */
    private String latLngText;
    private Timer refreshTimer;
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<View> iconViews = new ArrayList<>();
    /**
     * Maps device id to adapter position. It is guarded by its own lock because the refresh timer
     * iterates it on a background thread.
     */
    private HashMap<String, Integer> markerIndexByDeviceId = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        context = this;
        // Every device shown here comes from TracMoApp.gridAdapter, so without it there is nothing
        // to show.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        iconLayout = findViewById(R.id.layout_icon);
        navLayout = findViewById(R.id.layoutNav);
        tvName = findViewById(R.id.tvName);
        tvTime = findViewById(R.id.tvTime);
        tvLocation = findViewById(R.id.txt_location);

        ReportManager.reportEnterMapView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

        // Unregistering and cancelling the timer here, and doing the reverse in onResume, keeps at
        // most one timer and one registration alive at a time.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        stopRefreshTimer();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] paramArrayOfInt) {

        // Only a single-permission result is handled; request code 1 matches the request made in
        // requestLocationPermission.
        if (paramArrayOfInt == null || paramArrayOfInt.length != 1) {
            return;
        }
        int result = paramArrayOfInt[0];
        if (result != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (requestCode == 1) {
            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                requestLocationPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        mapView.setEnabled(true);

        de.greenrobot.event.EventBus.getDefault().register(this);
        startRefreshTimer();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        MapStyleHelper.applyStyle(googleMap, this);
        googleMap.setOnMarkerClickListener(this);
        // Hides the built-in map toolbar so a marker tap does not show extra map shortcuts.
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e){
            // setMyLocationEnabled throws a SecurityException while location permission is
            // missing, which starts the permission request.
            requestLocationPermission();
        }
        moveZoomControls();

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject t = (TObject) TracMoApp.gridAdapter.getItem(i);
            //out latitude, longitude
            String scannedData = t.lastSeen;
            // Devices with no lastSeen, an unparsable position or no image get neither a pin nor
            // an icon, so adapter positions in tags can skip numbers.
            if (scannedData == null || scannedData.isEmpty()) {
                continue;
            }

            LatLng latLng = TracMoUtils.parseLatLng(t.lastSeen);
            if (latLng == null || t.image == null) {
                continue;
            }

            Marker marker = createMarker(t.image, latLng, 0.4f);
            // The tag is the adapter position i, not the index in markers; selectDevice and
            // onEventMainThread match on it.
            marker.setTag(i);
            markers.add(marker);

            View layout = inflater.inflate(R.layout.item_icon, null, false);
            ImageView imgView = layout.findViewById(R.id.img_pic);
            imgView.setImageBitmap(t.image);
            // Icons start dimmed to 0.4, the same value the pins start with, and only the selected
            // one is raised to 1.0.
            layout.setAlpha(0.4f);
            layout.setTag(i);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (View v : iconViews) {
                        v.setAlpha(0.4f);
                    }
                    view.setAlpha(1.0f);
                    selectDevice((int) view.getTag());
                }
            });
            iconViews.add(layout);
            iconLayout.addView(layout);

            synchronized (markerIndexByDeviceId) {
                markerIndexByDeviceId.put(t.id, i);
            }
            // One detail request is sent per device as soon as its pin exists, before the timer's
            // first run.
            TracMoApp.getInstance().cloudService
                    .getDeviceDetail(t.id, true, null);
        }

        fitCameraToMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every marker on this map is created in onMapReady with an Integer tag, so the cast
        // holds.
        int index = (int) marker.getTag();
        for (View v : iconViews) {
            int tag = (int) v.getTag();
            if (tag == index) {
                v.setAlpha(1.0f);
            } else {
                v.setAlpha(0.4f);
            }
        }

        selectDevice(index);
        // Returning false keeps the map's default marker click handling after the selection is
        // applied.
        return false;
    }


    public void onButtonClick(View view) {
        TracMoUtils.openMapsNavigation(context, this.latLngText);
    }

    /**
     * Handles a location message keyed by "target_device_id". The raw message replaces the
     * device's lastSeen, so a later selection shows the new time and address. Pins move only once
     * the map is ready, using "gps_latitude" and "gps_longitude".
     */
    public void onEventMainThread(MessageModel event) {
        TracMoUtils.logDebug("MapViewActivity", "on NewLocationEvent");
        try {
            JSONObject jobj = new JSONObject(event.message);
            // An unknown or missing target id yields null and the message is ignored.
            Integer pos = markerIndexByDeviceId.get(jobj.optString("target_device_id"));
            if (pos == null) {
                return;
            }
            TObject t = (TObject) TracMoApp.gridAdapter.getItem(pos);
            if (t == null) {
                return;
            }

            // The whole message replaces lastSeen, so later selections read "scaned_at" and the
            // position from this JSON.
            t.lastSeen = event.message;
            if (googleMap == null) {
                return;
            }

            for (Marker m : markers) {
                int i = (int) m.getTag();
                if (i == pos) {
                    // A missing key gives an empty string and Double.valueOf throws
                    // NumberFormatException, which is caught below. For example, gps_latitude
                    // "25.0" and gps_longitude "121.5" move the pin to (25.0, 121.5).
                    double latitude = Double.valueOf(jobj.optString("gps_latitude"));
                    double longitude = Double.valueOf(jobj.optString("gps_longitude"));
                    m.setPosition(new LatLng(latitude, longitude));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            TracMoUtils.logError("MapViewActivity", e.toString());
        }
    }

    private void selectDevice(int index) {
        TObject t = (TObject) TracMoApp.gridAdapter.getItem(index);
        if (t == null) {
            return;
        }
        navLayout.setVisibility(View.VISIBLE);

        tvName.setText(t.name);

        try {
            JSONObject jsonObject = new JSONObject(t.lastSeen);
            // lastSeen is parsed as JSON; optLong gives 0 when "scaned_at" is missing, and a parse
            // failure only skips the time.
            tvTime.setText(TracMoUtils.formatDateTime(jsonObject.optLong("scaned_at"))); //formatted time

        } catch (Exception e) {
            TracMoUtils.logError("MapViewActivity", e.toString());
        }
        tvLocation.setText(TracMoUtils.getGpsAddressFromJson(context, t.lastSeen));

        LatLng latLng = TracMoUtils.parseLatLng(t.lastSeen);
        if (latLng != null) {
            // For a position of 25.03, 121.56 this stores "25.03,121.56". When parsing fails, the
            // previous device's value is kept.
            this.latLngText = Double.toString(latLng.latitude) + "," + Double.toString(latLng.longitude);
        }

        for (Marker marker : markers) {
            if (((int) marker.getTag()) == index) {
                marker.setAlpha(1f);
                // Only the centre moves, so the current zoom level stays.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else {
                marker.setAlpha(0.4f);
            }
        }
    }

    /**
     * Builds a 170 px gray circle holding a round crop of the device image, with a pointer below
     * it. The anchor argument is passed as the marker alpha, so pins start dimmed.
     */
    private Marker createMarker(Bitmap deviceIcon, LatLng latLng, float anchor) {
        //creates bitmap and sets the width and height
        Bitmap bm = Bitmap.createBitmap(170, 170 + 35, Bitmap.Config.ARGB_8888);

        //creates a new canvas that will draw into a bitmap instead of rendering to the screen
        Canvas canvas = new Canvas(bm);

        //resize the image to 162*162
        Bitmap resized = ThumbnailUtils.extractThumbnail(deviceIcon, 162, 162, 0);


        BitmapShader shader;
        // The shader is anchored at the bitmap origin, so the inner circle from 8 to 162 samples
        // the thumbnail's pixels 8 to 162.
        shader = new BitmapShader(resized, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //color of the rectangle
        int color = 0xff999999;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(85, 210);
        path.lineTo(105, 160);
        path.lineTo(65, 160);
        canvas.drawPath(path, paint);

        // A radius of 85 on a 170 square draws the full gray disc; the shaded 154 px circle drawn
        // over it leaves an 8 px ring.
        canvas.drawRoundRect(new RectF(0, 0, 170, 170), 85, 85, paint);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(8, 8, 162, 162), 81, 81, paint);

        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.icon(BitmapDescriptorFactory.fromBitmap(bm));
        options.alpha(anchor);
        Marker markerDes = googleMap.addMarker(options);
        return markerDes;
    }

    // Re-anchors a built-in map control to the top right with a top margin
    private void moveZoomControls() {

        View mapView = this.mapView;
        View zoomControls = (View) mapView.findViewById(1).getParent();

        View zoomInButton = zoomControls.findViewById(2);
        RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams) zoomInButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

        // The top margin of 315 is in raw pixels.
        params.setMargins(0, 315, 0, 0);
    }

    private void requestLocationPermission() {
        // A request is made when the permission is not granted, or when the platform reports a
        // rationale should be shown.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    private void startRefreshTimer(){
        refreshTimer = new Timer();
        // The first run is immediate and it repeats every 15000 ms on the Timer's own thread, not
        // the UI thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holding the same lock as onMapReady's put keeps iteration from overlapping a
                // concurrent insert.
                synchronized (markerIndexByDeviceId) {
                Iterator it = markerIndexByDeviceId.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    TObject t = (TObject) TracMoApp.gridAdapter.getItem((int) pair.getValue());
                    TracMoApp.getInstance().cloudService
                            .getDeviceDetail((String) pair.getKey(), true, null);
                }
                }
            }
        }, 0, 15000);
    }

    private void stopRefreshTimer(){
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // The timer is nulled after cancelling, so a second stopRefreshTimer call does
            // nothing.
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private void fitCameraToMarkers() {
        if (markers.isEmpty()) {
            return;
        }
        CameraUpdate animation = null;
        // A single pin is shown at zoom 15, since bounds of one point have no size to fit.
        if (markers.size() == 1) {
            for (Marker marker : markers) {
                animation = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f);
            }
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                boundsBuilder.include(marker.getPosition());
            }
            LatLngBounds bounds = boundsBuilder.build();
            int pWidth = getResources().getDisplayMetrics().widthPixels;
            int pHeight = getResources().getDisplayMetrics().heightPixels;
            // Padding is 20% of the screen width, so on a 1080 px wide screen the markers are kept
            // 216 px inside the edges.
            int padding = (int) (pWidth * 0.20);
            // Passing the screen size explicitly lets the bounds be applied without waiting for
            // the map view's own layout.
            animation = CameraUpdateFactory.newLatLngBounds(bounds, pWidth, pHeight, padding);
        }
        googleMap.moveCamera(animation);

    }
}

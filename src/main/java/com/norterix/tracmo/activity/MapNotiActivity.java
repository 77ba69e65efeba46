/*
 * Shows one device on a map: the device arrives through a binder in the launching intent, onCreate
 * fills the header, hides controls this screen does not use and resolves an address, and
 * onMapReady later drops a single gray pin and zooms to it. Both onCreate and onMapReady read the
 * coordinates from the same two device fields. The MapView's lifecycle is forwarded from the
 * activity's own callbacks. The navigation button hands the resolved address text to a navigation
 * URI.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norterix.tracmo.Object.DeviceInfo;
import com.norterix.tracmo.Object.ImageUrls;
import com.norterix.tracmo.R;
import com.norterix.tracmo.ui.MapStyleHelper;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.util.ValueBinder;
import com.norterix.tracmo.util.TracMoUtils;

public class MapNotiActivity extends LocaleBaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private static final String TAG = MapNotiActivity.class.getSimpleName();
    //UI
    private Toolbar toolbar;
    private MapView mapView;
    private ImageView toolbarImage;
    private ImageView spotConnectImage;
    private ToggleButton btnSearch;
    private TextView tvName, tvTime, tvAddress;

    //data
    private DeviceInfo device;
    private GoogleMap mMap;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_path);
        context = this;

        // The device is carried as a ValueBinder under the "t_object" key; a missing extras bundle
        // and a missing binder both give null here.
        ValueBinder binder = getIntent().getExtras() == null ? null
                : (ValueBinder) getIntent().getExtras().getBinder("t_object");
        // Returning straight after onBackPressed keeps the rest of onCreate from dereferencing a
        // null device; mapView is then never assigned.
        if (binder == null) {
            onBackPressed();
            return;
        }
        device = (DeviceInfo) binder.getValue();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        RelativeLayout toplayer = (RelativeLayout) findViewById(R.id.layout_top);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_img);
        spotConnectImage = (ImageView) findViewById(R.id.spot_connect);
        tvName = (TextView) findViewById(R.id.tvName);
        tvTime = (TextView) findViewById(R.id.txt_time);
        btnSearch = (ToggleButton) findViewById(R.id.btn_search);
        tvAddress = (TextView) findViewById(R.id.txt_address);

        this.mapView = findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMapAsync, and the
        // activity forwards the other lifecycle calls below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        spotConnectImage.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) tvTime.getLayoutParams());
        // Margins are in raw pixels (100 left and right, 30 top and bottom) and change the
        // existing layout params object in place.
        params.setMargins(100, 30, 100, 30);

        // The toolbar picture is the first entry of ImageUrls, cropped to a circle. The source
        // bitmap is recycled once the circular copy exists, so it must not be drawn after this
        // point. Without the bundled icon in the assets the picture stays empty.
        Bitmap bitmap = TracMoUtils.loadBitmapFromAsset(ImageUrls.imageUrls.get(0));
        if (bitmap != null) {
            Bitmap dst = UiUtils.toCircleBitmap(bitmap);
            toolbarImage.setImageBitmap(dst);
            bitmap.recycle();
        }

        tvName.setText(device.getName());
        // The second header line shows the device model, not a time.
        tvTime.setText(device.getModel());

        try {
            Location location = new Location("location");
            // The status field is parsed as longitude and the region field as latitude, matching
            // the LatLng(region, status) built in onMapReady. Non-numeric text throws, is logged,
            // and leaves the address unset.
            location.setLongitude(Double.parseDouble(device.getStatus()));
            location.setLatitude(Double.parseDouble(device.getRegion()));
            tvAddress.setText(TracMoUtils.getAddressFromLocation(this, location));

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }

        Button btnShowPathLog = (Button) findViewById(R.id.btnShowPathLog);
        btnShowPathLog.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is still null when onCreate left early on a missing binder, so it is checked
        // here.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        mapView.setEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        MapStyleHelper.applyStyle(mMap, this);

        mMap.setOnMarkerClickListener(this);
        try {
            // formatDateTime's result is split on spaces: the first part becomes the marker title
            // and the second its snippet. A result with no space makes tTime[1] throw, and the
            // catch then skips both the marker and the camera move.
            String tTime[] = TracMoUtils.formatDateTime(device.getUpdatedAt()).split(" ");
            LatLng latLng = new LatLng(Double.parseDouble(device.getRegion()), Double.parseDouble(device.getStatus()));
            addMarker(latLng, tTime[0], tTime[1], R.color.gray);
            // Zoom level 15 centres closely on the single pin.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning false keeps the map's default marker click behaviour, which shows the title
        // and snippet.
        return false;
    }

    public void onButtonClick(View view) {
        int id = view.getId();

        switch (id) {
            // Only the navigation layout is handled; other ids fall through and do nothing.
            case R.id.layoutNav:

                // The query is the address text shown on screen, so it is empty when the address
                // could not be resolved in onCreate.
                TracMoUtils.openUrl(context, "google.navigation:q=" + tvAddress.getText().toString());
                break;
        }
    }


    /**
     * color is a color resource id, resolved through ContextCompat before the icon is drawn.
     */
    private Marker addMarker(LatLng latLng, String strTime, String strDate, int color) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.title(strTime);
        options.snippet(strDate);
        options.icon(createMarkerIcon(androidx.core.content.ContextCompat.getColor(context, color)));

        Marker markerTemp = mMap.addMarker(options);
        return markerTemp;
    }

    /**
     * Draws a 70x90 pin: a 70 px circle on top of a downward triangle whose tip is at (35, 90),
     * the bottom centre, which is the default marker anchor.
     */
    private BitmapDescriptor createMarkerIcon(int color) {
        //creates bitmap and sets the width and height
        Bitmap bm = Bitmap.createBitmap(70, 90, Bitmap.Config.ARGB_8888);

        //creates a new canvas that will draw into a bitmap instead of rendering to the screen
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //color of the rectangle

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // The triangle runs from (20, 60) and (50, 60) down to (35, 90); its top overlaps the
        // circle, which is drawn afterwards.
        path.moveTo(35, 90);
        path.lineTo(50, 60);
        path.lineTo(20, 60);
        canvas.drawPath(path, paint);

        // A corner radius of 35 on a 70x70 square makes a full circle.
        canvas.drawRoundRect(new RectF(0, 0, 70, 70), 35, 35, paint);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}

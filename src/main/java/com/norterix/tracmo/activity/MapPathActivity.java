/*
 * Shows one device from the grid adapter on a map screen: its latest location, a seek bar over the
 * past day of location logs, an optional indoor floor plan, and a toggle that rings the tracker or
 * switches crowd search. Location data comes from device detail requests made in onResume and
 * every 15 seconds, from path logs fetched on demand, and from EventBus events, and these feed
 * updateLogEntry and updateMapInfo, which redraw the single marker and the address line. The
 * connected field is shared tri-state: setBtnSearch writes it, and the toggle listener reads it to
 * choose between a cloud ring (null), a Bluetooth command through TracService (true), and crowd
 * search or a station-code ring (false). EventBus onEventMainThread handlers deliver Bluetooth
 * packets, RSSI readings and other events; they are registered in onResume and unregistered in
 * onStop, and onResume also starts the timers that onPause stops.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.Station.views.PinView;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.TracMoApplication;
import com.norterix.tracmo.bluetooth.BackgroundScan;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AppState;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.event.Holder;
import com.norterix.tracmo.event.MessageModel;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.event.PlaceholderModel;
import com.norterix.tracmo.event.TextModel;
import com.norterix.tracmo.event.TitledCount;
import com.norterix.tracmo.event.Wrapper;
import com.norterix.tracmo.task.AddressLookupTask;
import com.norterix.tracmo.task.DelayedTask;
import com.norterix.tracmo.task.IndoorMapTask;
import com.norterix.tracmo.task.MapPathTask;
import com.norterix.tracmo.ui.MapStyleHelper;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.FirmwareUpgradeUtils;
import com.norterix.tracmo.util.MapPathUtils;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.HistoryPositionVO;
import com.norterix.tracmo.valueObjects.MainInfo;
import com.norterix.tracmo.valueObjects.MyPostion;
import com.norterix.tracmo.valueObjects.PositionVO;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPathActivity extends LocaleBaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final String TAG = "MapPathActivity";

    private ImageView toolbarImage;
    private TextView nameText;
    private TextView timeText;
    private ImageView connectStatusIcon;
    private TextView addressText;
    private TextView rssiText;
    private ImageView arrowRightIcon;
    private RelativeLayout logBarLayout;
    private TextView logTimeText;
    private SeekBar logSeekBar;
    private LottieAnimationView animationView;
    private LottieAnimationView loadingAnimationView;
    private MapView mapView;
    private Button showPathLogButton;
    private ToggleButton searchToggle;

    private TObject device;
    private GoogleMap googleMap;
    private WaitingDialog progressDialog;
    /**
     * Index into TracMoApp.gridAdapter taken from the "position" extra; onCreate and onResume both
     * load the device from the adapter at this index, and it is passed on to EditActivity and the
     * device options.
     */
    private int position;

    private PinView indoorMapView;
    private ImageView indoorToggleButton;
    private LottieAnimationView longRangeAnimationView;
    /**
     * -1 hides the long-range animation, while 0, 1 and 2 select its frame ranges in
     * updateLongRangeButton; the click listener reacts only to 1 and 2. A size-15 packet
     * overwrites it with its first data byte, and a size-2 packet resets it to -1.
     */
    private int longRangeState = -1;
    private ImageView modeIcon;

    /**
     * Position last drawn by updateMapInfo, replaced only when the map actually redraws;
     * showIndoorMap and the navigation button read it, so both act on what is on screen rather
     * than on the newest data.
     */
    private MyPostion currentPosition;
    /**
     * Newest live location, parsed from a detail response or a MessageModel event; initPathLogs
     * appends it to the history when it is newer than the last log entry.
     */
    private PositionVO lastPosition;
    /**
     * Backing list for the seek bar: progress i shows entry i. The code treats the last element as
     * the newest when deciding whether to append a live position.
     */
    private List<HistoryPositionVO> historyPositions = new ArrayList<>();
    /**
     * Stays true until initPathLogs runs with a lastPosition available; while true, updateLogEntry
     * draws live positions straight onto the map instead of appending them, and shouldUpdateMap
     * always allows the redraw.
     */
    private Boolean initialLoad = true;
    private Toolbar toolbar;

    /**
     * Set when refreshDetail or a MessageModel event delivers a live position for this device;
     * every updateMapInfo call clears it, whether or not it redrew.
     */
    private Boolean newLocationReceived = false;

    /**
     * True from the moment the toggle asks TracService to connect in order to ring, until a size-2
     * packet, the 60 second timer or onStop clears it; while true, Bluetooth packets drive the
     * ring-then-disconnect sequence instead of the status text.
     */
    private Boolean waitingForConnect = false;
    /**
     * Tri-state, written mostly by setBtnSearch: null makes the toggle ring through the cloud,
     * true sends ring and stop commands over Bluetooth, false routes the toggle to crowd search or
     * a station-code ring. Some paths also assign it directly.
     */
    private Boolean connected = false;
    private Boolean crowdSearching = false;
    private int rssiSampleCount = 0;
    /**
     * Readings are stored only at indices 0 to 4, but the sort in the RSSI handler covers all six
     * slots, including the sixth, which starts at 0.0.
     */
    private double[] rssiSamples = new double[5 + 1];
    /**
     * 0 marks that no median exists yet, so the first median only becomes a baseline and shows no
     * movement.
     */
    private double previousRssi = 0d;

    private String pathLogsJson;

    private Timer rssiTimer;
    private Timer forceUpdateTimer;

    /**
     * mapView is still null while fields initialize, so this starts null; onCreate assigns it
     * after the map view is found. It is compared by identity with mapView and indoorMapView to
     * tell which map is on screen.
     */
    private View visibleMapView = mapView;
    /**
     * Filled from the MainInfo entry whose device id matches, for type 2 devices only, and passed
     * to showDeviceOptions from the toolbar menu.
     */
    private String colorCode = "";
    /**
     * Stays null until a detail response carries latest_location_log.reason_code; setBtnSearch,
     * the toggle listener and the PlaceholderModel handler branch on it.
     */
    private Integer reasonCode = null;
    /**
     * Kept so that a later station-code update (406) or the next ring press can cancel a
     * DelayedTask that is still running.
     */
    private DelayedTask crowdSearchTask = null;
    /**
     * One-shot 60 second timer started when the toggle connects in order to ring; a size-2 packet,
     * onStop or the next such press cancels it.
     */
    private Timer disconnectTimer = null;
    private Context context;
    /**
     * Bluetooth-side object looked up from TracManager by device.id; it can be null, and most
     * paths that use it check for that first.
     */
    private TracMo tracMo;

    /**
     * A null result from formatScanTimestamp is read as the device being connected now; otherwise
     * the formatted time is shown. Either way the time text ends invisible, matching what
     * assignView does for this device type.
     */
    private void setPhoneConnectState() {
        TracMoUtils.logWarning(TAG, "setPhoneConnectState() is triggered");

        if(device.lastSeen!=null && !device.lastSeen.isEmpty()){
            String timeDisplay = TracMoUtils.formatScanTimestamp(context,device.lastSeen);
            if (timeDisplay == null) {
                timeText.setText(getString(R.string.connected));
                connected = true;
            } else {
                timeText.setText(timeDisplay);
            }
        }
        timeText.setVisibility(View.INVISIBLE);
    }

    /**
     * A null result from formatScanTimestamp is read as the tracker being seen right now, and the
     * text and search mode depend on AppState flags; otherwise the tracker shows last-seen times
     * and the toggle is set up for crowd search.
     */
    private void setTrackerConnectState() {
        TracMoUtils.logWarning(TAG, "setTrackerConnectState() is triggered");

        if(device.lastSeen!=null && !device.lastSeen.isEmpty()){
            String timeDisplay = TracMoUtils.formatScanTimestamp(context,device.lastSeen);

            if (timeDisplay == null) {
                connectStatusIcon.setSelected(true);
                TracMoUtils.logWarning(TAG, "T4 time == null" );

                if(!AppState.debugMode){
                    // A retryCount of 11 switches to "near" wording: the own-phone wording when
                    // AppState.currentUrl equals this phone's identifier, the same test the toggle
                    // listener uses before connecting to ring.
                    if(AppState.retryCount == 11) {
                        if(AppState.currentUrl.equals(TracMoUtils.getDeviceIdentifier())) {
                            timeText.setText(getString(R.string.near_your_phone));
                        } else {
                            timeText.setText(getString(R.string.near_a_phone, TracMoUtils.getPhoneNameFromJson(device.lastSeen)));
                        }
                    } else {
                        timeText.setText(getString(R.string.connected_with_phone, TracMoUtils.getPhoneNameFromJson(device.lastSeen)));
                    }

                    // Passing null leaves connected null, so a toggle press rings through the
                    // cloud ringDevice call.
                    setBtnSearch(null);
                } else {
                    timeText.setText(getString(R.string.found_by, TracMoUtils.extractPhoneName(device.lastSeen)));
                    crowdSearching = true;
                    // crowdSearching is set before setBtnSearch(false) so that the connected-false
                    // path in setBtnSearch can see it.
                    setBtnSearch(false);
                }
            } else {
                timeText.setText(getString(R.string.last_seen_at) + timeDisplay);
                logTimeText.setText(timeDisplay);
                connectStatusIcon.setSelected(false);
                setBtnSearch(false);
            }
        }
    }

    private void startForceUpdateTick() {
        TracMoUtils.logWarning(TAG, "startForceUpdateTick() is triggered");

        // First refresh after 15 s, then every 15 s on the Timer thread. Call only after
        // stopForceUpdateTick: a second start replaces the field and the earlier timer can no
        // longer be cancelled.
        forceUpdateTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, not the main thread;
                // refreshDetail only starts the cloud request here.
                refreshDetail();
            }
        };
        forceUpdateTimer.schedule(timerTask, 15000, 15000);
    }

    /**
     * First read at once, then every 5 seconds on the Timer thread. onResume starts it only when
     * the tracker status is 1 and it has a connection observable, and onPause cancels it.
     */
    private void startRssiTick() {
        TracMoUtils.logWarning(TAG, "startRssiTick() iss triggered");

        rssiTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The GATT handle is checked on every tick because the connection can change
                // between ticks.
                if (tracMo.getGatt() != null) {
                    tracMo.getGatt().readRemoteRssi();
                }
            }
        };
        rssiTimer.schedule(timerTask, 0, 5000);
    }

    private void stopForceUpdateTick() {
        TracMoUtils.logWarning(TAG, "stopForceUpdateTick() is triggered");

        // A cancelled Timer cannot schedule again, so the field is cleared and
        // startForceUpdateTick builds a new Timer each time.
        if (forceUpdateTimer != null) {
            forceUpdateTimer.cancel();
            forceUpdateTimer.purge();
            forceUpdateTimer = null;
        }
    }

    private void stopRssiTick() {

        TracMoUtils.logWarning(TAG, "stopRssiTick() is triggered");

        if (rssiTimer != null) {
            rssiTimer.cancel();
            rssiTimer.purge();
            rssiTimer = null;
        }
    }

    /**
     * Reached whenever a cloud callback reports success as null. It starts MainActivity with the
     * "get_main" extra in a new task flag, and this activity is left running.
     */
    private void throwToMain() {
        TracMoUtils.logWarning(TAG, "throwToMain() is triggered");

        Intent intent = new Intent(MapPathActivity.this, MainActivity.class);
        intent.putExtra("extra", "get_main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showNoTrackerDialog() {
        TracMoUtils.logWarning(TAG, "noTrackerDialog() is triggered");

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(String.format(getString(R.string.phone_as_tracker_title), getString(R.string.app_name)));
        String[] jokes = getResources().getStringArray(R.array.phone_as_tracker_content);
        // Picks one entry of the string array at random and fills the app name into its format
        // placeholder.
        String info = String.format(jokes[new Random().nextInt(jokes.length)], getString(R.string.app_name));
        dialog.setMessage(info);
        dialog.setPositiveButton(R.string.phone_as_tracker_right_btn, buyDialog -> {
            // The cart link depends on whether the brand key matches the build flavor suffix.
            if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
                TracMoUtils.openUrl(context, getString(R.string.cubitag_cart_url));
            } else {
                TracMoUtils.openUrl(MapPathActivity.this, getString(R.string.cart_url));
            }
            buyDialog.dismiss();
        });
        dialog.setNegativeButton(R.string.later, laterDialog -> laterDialog.dismiss());
        dialog.show();
    }

    private void setIndoorToggleListener() {
        TracMoUtils.logWarning(TAG, "setIndoorToggleListener() is triggered");

        indoorToggleButton.setOnClickListener(v -> {
            // Only the way into the indoor map goes through showIndoorMap, which switches
            // visibleMapView once the image has loaded; the way back switches at once.
            if (visibleMapView == mapView) {
                TracMoUtils.logWarning(TAG, "toggle isChecked");
                showIndoorMap();
            } else {
                indoorMapView.setVisibility(View.INVISIBLE);
                mapView.setVisibility(View.VISIBLE);
                indoorToggleButton.setImageResource(R.drawable.btn_indoor_in_pressable);
                visibleMapView = mapView;
            }
        });
    }

    /**
     * For type 4 devices. A null formatted time changes the display only in debug mode; an empty
     * or absent lastSeen is treated as disconnected.
     */
    private void setM1ConnectState() {
        TracMoUtils.logWarning(TAG, "setM1ConnectState() is triggered");
        TracMoUtils.logWarning(TAG, "setM1ConnectState " + device.lastSeen + " " + device.lastSeen );

        if(device.lastSeen != null && !device.lastSeen.isEmpty()) {
            String timeDisplay = TracMoUtils.formatScanTimestamp(context, device.lastSeen);
            if (timeDisplay == null) {
                if (AppState.debugMode) {
                    TracMoUtils.logWarning(TAG, "T4 isLastT4Seen == true" + TracMoUtils.extractPhoneName(device.lastSeen));
                    timeText.setText(getString(R.string.found_by, TracMoUtils.extractPhoneName(device.lastSeen)));
                    connectStatusIcon.setSelected(true);
                }
            } else {
                timeText.setText(getString(R.string.last_seen_at) + timeDisplay);
                logTimeText.setText(timeDisplay);
                connectStatusIcon.setSelected(false);
            }
        } else {
            UiUtils.dismissProgress(progressDialog, context);
            setMovingState(null);
            // Must follow setMovingState(null), which sets the text to connected and connected to
            // true.
            timeText.setText(R.string.disconnected);
            connected = false;
            connectStatusIcon.setSelected(false);
        }
    }

    /**
     * setLoadingState(true) hides the map until initPathLogs calls setLoadingState(false) after
     * the logs arrive.
     */
    public void btnPathLog(View v) {
        TracMoUtils.logWarning(TAG, "btnPathLog(View view) is triggered");
        getPathLogs();
        showPathLogButton.setVisibility(View.GONE);
        setLoadingState(true);
    }

    /**
     * Handles the left and right arrows beside the log seek bar and the address row, which opens
     * navigation to the drawn position.
     */
    public void onButtonClick(View v) {
        TracMoUtils.logWarning(TAG, "onButtonClick(View v) is triggered");
        Integer progress = logSeekBar.getProgress();
        int id = v.getId();
        if (id == R.id.img_left) {
            // Stepping left needs a live or crowd-search session and a target index below the
            // last. Example: with 10 entries and progress 5, index 4 passes and is drawn; progress
            // 0 is ignored.
            if ((connected != null && connected || crowdSearching) && progress > 0 && progress - 1 >= 0 && progress - 1 < historyPositions.size() - 1) {
                logSeekBar.setProgress(progress - 1);
                logTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(historyPositions.get(progress - 1).getRetrievedTime()));
                updateMapInfo(historyPositions.get(progress - 1));
            }
        } else if (id == R.id.img_right) {
            if ((connected != null && connected || crowdSearching) && progress < logSeekBar.getMax()) {
                // setProgress also fires the seek bar listener once initSeekBar has attached it.
                // That listener updates the time text and map for the new index as well.
                logSeekBar.setProgress(progress + 1);
                // Example: with 10 entries (max 9) and progress 8, the bar moves to 9, but 9 < 9
                // fails, so only the seek bar listener redraws the last entry.
                if(progress + 1>= 0 && progress + 1 < historyPositions.size() - 1) {
                    logTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(historyPositions.get(progress + 1).getRetrievedTime()));
                    updateMapInfo(historyPositions.get(progress + 1));
                }
            }
        } else if (id == R.id.layoutNav) {
            // Needs both a shown address and a drawn position; the geo URI is built from
            // currentPosition, not from the entry the bar points at.
            if (addressText.getText().length() > 0 && currentPosition != null) {
                Uri gmmIntentUri = Uri.parse("geo:" + currentPosition.getGps_latitude().toString() + "," + currentPosition.getGps_longitude().toString());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // If no activity in the Maps package can take the geo intent, a navigation URL
                // goes to TracMoUtils.openUrl instead.
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    TracMoUtils.openUrl(context, "google.navigation:q=" + currentPosition.getGps_latitude().toString() + "," + currentPosition.getGps_longitude().toString());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TracMoUtils.logWarning(TAG, "onCreate(Bundle savedInstanceState) is triggered");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_path);
        context = this;
        // Get index from extra
        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);

        // The activity cannot work without the shared adapter or its item, so it closes itself
        // before touching any view.
        if(TracMoApp.gridAdapter == null) {
            finish();
            return;
        }

        device = (TObject) TracMoApp.gridAdapter.getItem(position);
        if (device == null) {
            finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_edit);
        // Looked up once here; onResume and the handlers reuse this reference.
        tracMo = TracManager.getInstance().getByMajorMinor(device.id);
        longRangeAnimationView = findViewById(R.id.animation_long_range);

        longRangeAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 1 only explains long range. State 2 acts only when the firmware check
                // fails, offering a disconnect and reconnect through TracService.
                if (longRangeState == 1) {
                    MessageDialog dialog = new MessageDialog(MapPathActivity.this);
                    dialog.setTitle(getString(R.string.long_range));
                    dialog.setMessage(getString(R.string.long_range_enabled_msg));
                    dialog.setPositiveButton(R.string.ok, okDialog -> okDialog.dismiss());
                    dialog.show();
                } else if (longRangeState == 2) {
                    if(!TracMoUtils.isFirmwareSupported(tracMo)){
                        MessageDialog dialog = new MessageDialog(MapPathActivity.this);
                        dialog.setTitle(getString(R.string.long_range_failure_title));
                        dialog.setMessage(getString(R.string.long_range_failure_msg));
                        dialog.setPositiveButton(R.string.retry, retryDialog -> {
                            if(tracMo != null){
                                tracMo.disconnectG3Rx();
                                try {
                                    TracService.getInstance().connectTracMo(tracMo.getBdAddress());
                                } catch (Exception e) {
                                    TracMoUtils.logError(TAG, e.toString());
                                }
                            }
                            retryDialog.dismiss();
                        });
                        dialog.setNegativeButton(R.string.cancel, cancelDialog -> cancelDialog.dismiss());
                        dialog.show();
                    }
                }
            }
        });

        // A type 2 device without a TracMo gets a temporary one built from its mac and id, just
        // for the firmware check.
        if (tracMo != null || device.type == 2) {

            FirmwareUpgradeUtils.checkFirmwareUpgrade(tracMo == null ? new TracMo(device.mac, device.id) : tracMo, this);

            // Long range is offered only when the phone supports LE Coded PHY, the tracker status
            // is 1 and the firmware check passes; the stored state for that tracker then drives
            // the animation.
            if (tracMo != null && TracMoApplication.Companion.isLeCodedPhySupported() && tracMo.getStatus() == 1 && isFirmwareSupported()) {
                longRangeState = TracMoApp.getInstance().dataStore.getLongRangeState(tracMo.getMajor_minor());
                updateLongRangeButton(longRangeState);
            } else {
                updateLongRangeButton(-1);
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        loadingAnimationView = (LottieAnimationView) findViewById(R.id.animation_loading);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_img);
        connectStatusIcon = (ImageView) findViewById(R.id.spot_connect);
        nameText = (TextView) findViewById(R.id.tvName);
        timeText = (TextView) findViewById(R.id.txt_time);
        searchToggle = (ToggleButton) findViewById(R.id.btn_search);
        indoorToggleButton = findViewById(R.id.indoorToggle);

        addressText = (TextView) findViewById(R.id.txt_address);
        logBarLayout = (RelativeLayout) findViewById(R.id.layout_log_bar);
        logTimeText = (TextView) findViewById(R.id.txt_log_time);
        SeekBar fakeSeekBar = (SeekBar) findViewById(R.id.fakeSeekBar);
        logSeekBar = (SeekBar) findViewById(R.id.seekbar_log);
        rssiText = (TextView) findViewById(R.id.txt_rssi);
        indoorMapView = findViewById(R.id.indoorMap);


        ConstraintLayout coordination = findViewById(R.id.coordination);
        mapView = (MapView) findViewById(R.id.map);
        arrowRightIcon = (ImageView) findViewById(R.id.ivArrowRight);
        setIndoorToggleListener();

        // MapView needs the activity lifecycle forwarded to it; getMapAsync later calls
        // onMapReady, which stores googleMap.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The tag must be a Boolean before the listener is attached. setBtnSearch also runs
        // before registration, so the initial state never fires the listener.
        searchToggle.setTag(false);
        setBtnSearch(false);
        searchToggle.setOnCheckedChangeListener(checkedChangeListener);

        // The extra defaults to true, so the dialog appears only when a caller explicitly passes
        // false.
        if (!getIntent().getBooleanExtra("TRACKER_EXIST", true)) {
            showNoTrackerDialog();
        }

        if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
            findViewById(R.id.powered_by_tracmo).setVisibility(View.VISIBLE);
        }

        showPathLogButton = (Button) findViewById(R.id.btnShowPathLog);
        visibleMapView = mapView;

        // Type 2 devices take their mode icon and color code from the first MainInfo entry whose
        // device id matches.
        if (device.type == 2) {

            modeIcon = (ImageView) findViewById(R.id.ivModeIcon);

            List<MainInfo> mainInfoList = G3UtilsKt.loadMainInfoList();

            for (MainInfo v : mainInfoList) {
                if (device.id.equals(v.getDeviceId())) {
                    G3UtilsKt.setModeIcon(v.getDeviceMode(), modeIcon, this);
                    colorCode = v.getColorCode();
                    break;
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. Packets are matched to this device by mapping the
     * packet name to a major-minor id, and the size field selects the case: 1 and 2 change the
     * connection display, 5 carries data, 15 carries the long-range state.
     */
    public void onEventMainThread(final Packet ne) {
        TracMoUtils.logWarning(TAG, "BtEvent " + ne.name + " " + ne.size);
        if (ne == null || ne.name == null) {
            return;
        }
        TracMoUtils.logWarning(TAG, "on BtEvent");
        if (device.id.equals(TracManager.getInstance().getMajorMinorByAddress(ne.name))) {
            if (ne.size == 1) {
                if (!waitingForConnect) {
                    timeText.setText(R.string.connected);
                    connectStatusIcon.setSelected(true);
                    setBtnSearch(true);

                    // A tracker that connects while the state is still unknown (-1) starts at 0 if
                    // the phone and firmware allow long range.
                    if (longRangeState < 0) {
                        if (TracMoApplication.Companion.isLeCodedPhySupported() && isFirmwareSupported()) {
                            longRangeState = 0;
                            updateLongRangeButton(longRangeState);
                        }
                    }
                } else {
                    // This connection was opened by the toggle in order to ring, so the ring
                    // command goes out as soon as it is up.
                    ringOrStopTracker(true);
                }
            } else if (ne.size == 2) {

                if (!waitingForConnect) {
                    UiUtils.dismissProgress(progressDialog, context);
                    // setMovingState(null) sets connected to true and the text to connected. The
                    // lines below must follow it: they overwrite the text and setBtnSearch(false)
                    // sets connected back to false.
                    setMovingState(null);
                    timeText.setText(getString(R.string.last_seen_at) + MapPathUtils.formatTimestamp(System.currentTimeMillis()));
                    logTimeText.setText(MapPathUtils.formatTimestamp(System.currentTimeMillis()));
                    connectStatusIcon.setSelected(false);
                    setBtnSearch(false);

                    if (longRangeState != -1) {
                        longRangeState = -1;
                        updateLongRangeButton(longRangeState);
                    }
                } else {
                    // The connection opened for ringing has dropped: the wait ends, the 60 second
                    // timer is cancelled and background scanning resumes.
                    waitingForConnect = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        UiUtils.dismissProgress(progressDialog, context);
                    }

                    if (disconnectTimer != null) {
                        disconnectTimer.cancel();
                    }
                    BackgroundScan.INSTANCE.startBackgroundScan();
                }

            } else if (ne.size == 5) {
                if (!waitingForConnect) {
                    UiUtils.dismissProgress(progressDialog, context);
                } else {
                    // Only the exact three-byte stop signal ends a ring; the tracker is then
                    // disconnected on purpose, with bIsDisconnectedByOp set first.
                    if (ne.data.length == 3 && Arrays.equals(Arrays.copyOf(ne.data, 3), AudioConstants.stopSignal)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            UiUtils.dismissProgress(progressDialog, context);
                        }
                        if(tracMo.getStatus() == 1){
                            tracMo.bIsDisconnectedByOp = true;
                            tracMo.disconnectG3Rx();
                        }
                    }
                }
            } else if(ne.size == 15){
                // The byte is widened to int before it is stored, so it is compared as a plain int
                // afterwards.
                longRangeState = (int) ne.data[0];
                updateLongRangeButton(longRangeState);
            }
        }
    }

    @Override
    protected void onPause() {
        TracMoUtils.logWarning(TAG, "onPause() is triggered");
        super.onPause();
        mapView.onPause();
        stopRssiTick();
        stopForceUpdateTick();
    }

    // Request for location
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TracMoUtils.logWarning(TAG, "onRequestPermissionsResult is triggered");
        if (grantResults == null || grantResults.length != 1) {
            return;
        }

        switch (grantResults[0]) {
            case 0:
                switch (requestCode) {
                    case 1:
                        try {
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            askLocationPermission();
                        }
                        break;

                }
                break;
        }

    }

    /**
     * Refreshes the detail from the cloud, resumes the map, registers for events, restarts the
     * timers and redraws the status and menu.
     */
    @Override
    protected void onResume() {
        TracMoUtils.logWarning(TAG, "onResume() is triggered");
        super.onResume();

        TracMoApp.getInstance().cloudService.getDeviceDetail(device.id, true, new ResultCallback() {
            @Override
            public void onResult(Boolean success, String response) {

                // A null response still goes through initLastLocation, whose failure path centers
                // the camera and clears the loading view.
                if (response == null) {
                    initLastLocation("");
                } else {
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONObject jsonLastLocation = new JSONObject(object.optString("latest_location_log"));
                        // reason_code is read before initLastLocation so a station code can set
                        // the toggle up first; any parse failure is only printed, and the response
                        // is still drawn.
                        reasonCode = jsonLastLocation.getInt("reason_code");

                        if(MapPathUtils.isStationCode(reasonCode)) {
                            setBtnSearch(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    initLastLocation(response);
                    new MapPathTask(MapPathActivity.this).execute(response);
                }
            }
        });

        mapView.onResume();
        mapView.setEnabled(true);

        TracMoUtils.logWarning(TAG, AppState.markers.size() + " : " + AppState.drawableCache.size());

        // register EventBus
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        // The same test assignView uses for a connected tracker: status 1 with a connection
        // observable.
        if (tracMo != null && tracMo.getStatus() == 1 && tracMo.getConnObservable() != null) {
            startRssiTick();
            setBtnSearch(true);
        }
        startForceUpdateTick();

        // assignView reads the device object loaded earlier; the fresh copy from the adapter then
        // feeds setupMenu and the later callbacks.
        assignView();
        device = (TObject) TracMoApp.gridAdapter.getItem(position);

        setupMenu(position);
    }

    @Override
    protected void onStop() {
        TracMoUtils.logWarning(TAG, "onStop is triggered");
        super.onStop();
        // A pending ring-by-connect is abandoned on stop: the timer is cancelled, the tracker is
        // disconnected on purpose and background scanning resumes.
        if (waitingForConnect) {
            if (disconnectTimer != null) {
                disconnectTimer.cancel();
            }
            if(tracMo.getStatus() == 1){
                tracMo.bIsDisconnectedByOp = true;
                tracMo.disconnectG3Rx();
            }

            BackgroundScan.INSTANCE.startBackgroundScan();
            waitingForConnect = false;
        }

        // Unregistering here pairs with the registration in onResume, so no onEventMainThread
        // handler runs while the activity is stopped.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        new MapPathTask(this).cancel(true);
        new DelayedTask(this).cancel(true);
        new IndoorMapTask(this).cancel(true);
        if (TracMoApp.getInstance().dataStore.isTableExists("table_indoormap")) {
            TracMoApp.getInstance().dataStore.ximStore.clearIndoorMapTable();
        }
        if (!AppState.markers.isEmpty()) {
            AppState.markers.clear();
        }
    }

    /**
     * Returns the device mode only for a MainInfo entry whose app name is "tracmo", ignoring case,
     * and -1 otherwise; setupMenu treats modes 3 and 13 as special.
     */
    private int getTrackerMode(String mjrMnr) {
        MainInfo mainInfo = G3UtilsKt.findMainInfo(mjrMnr);

        if(mainInfo != null && mainInfo.getAppName().equalsIgnoreCase("tracmo")) {
            return mainInfo.getDeviceMode();
        }
        else {
            return -1;
        }
    }

    private void setupMenu(int pos) {
        boolean isSpecialMode = false;
        int mode = getTrackerMode(device.id);
        isSpecialMode = mode == 3 || mode == 13;

        Boolean hasUpdate = FirmwareUpgradeUtils.hasFirmwareUpdate(device);

        // The upgrade icon shows for type 2 devices that are not in a special mode and not
        // shared_from, or whenever an update exists. Example: a special-mode device with no update
        // gets the edit icon.
        if(device.type == 2
                && (!isSpecialMode && !device.sharedState.equals("shared_from") || hasUpdate)) {
            toolbar.getMenu().getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.btn_upgrade_avaliable));
        }
        else {
            toolbar.getMenu().getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.menu_edit));
        }

        Boolean finalHasUpdate = hasUpdate;
        boolean finalIsSpecialMode = isSpecialMode;
        // For type 2, shared_from or special-mode devices with no update go straight to editing;
        // every other type 2 case opens the device options, and special mode passes true for the
        // shared flag.
        toolbar.setOnMenuItemClickListener(item -> {
            if(device.type == 2) {
                if((device.sharedState.equals("shared_from")
                        || finalIsSpecialMode)
                        && !finalHasUpdate) {
                    openEditActivity();
                }
                else {
                    if(finalIsSpecialMode) {
                        G3UtilsKt.showDeviceOptions(this, pos, colorCode, true, finalHasUpdate, device, finalIsSpecialMode);
                    }
                    else {
                        G3UtilsKt.showDeviceOptions(this, pos, colorCode, device.sharedState.equals("shared_from"), finalHasUpdate, device, finalIsSpecialMode);
                    }
                }
            }
            else {

                openEditActivity();
            }
            // Returning false reports the menu click as not consumed.
            return false;
        });

    }

    /**
     * Chooses the Lottie frame range per state: 0 to 46 for state 0, 47 to 162 for state 1 and the
     * single frame 163 for state 2. Any other value, including -1, hides the view.
     */
    private void updateLongRangeButton(int state) {
        switch (state) {
            case 0:
                longRangeAnimationView.setMinAndMaxFrame(0, 46);
                longRangeAnimationView.setVisibility(View.VISIBLE);
                break;

            case 1:
                longRangeAnimationView.setMinAndMaxFrame(47, 162);
                longRangeAnimationView.setVisibility(View.VISIBLE);
                break;

            case 2:
                longRangeAnimationView.setMinAndMaxFrame(163, 163);
                longRangeAnimationView.setVisibility(View.VISIBLE);
                // In state 2 the view stays clickable only when the firmware check fails, which is
                // the only case its click listener handles.
                if(TracMoUtils.isFirmwareSupported(tracMo)){
                    longRangeAnimationView.setEnabled(false);
                } else {
                    longRangeAnimationView.setEnabled(true);
                }
                break;

            default:
                longRangeAnimationView.setVisibility(View.GONE);
        }
    }

    private void askLocationPermission() {
        TracMoUtils.logWarning(TAG, "askLocationPermission is triggered");
        // Returns early when coarse location is already granted and no rationale is needed;
        // otherwise it requests it with code 1, which onRequestPermissionsResult handles.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0 && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            return;
        }
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
    }

    /**
     * The map redraws during the initial load and whenever the bar is at its end. Elsewhere in
     * history, the first update after a live location arrives is skipped. updateMapInfo then
     * clears the flag.
     */
    private Boolean shouldUpdateMap() {
        if (initialLoad) {
            return true;
        }

        // Example: with progress 3 and max 10 after a live location arrived, this returns false
        // and the redraw is skipped once.
        if (Integer.valueOf(logSeekBar.getProgress()).equals(logSeekBar.getMax())) {
            return true;
        } else {
            return !newLocationReceived;
        }
    }

    /**
     * Runs from the force-update timer. The same detail request as in onResume, but a matching
     * live location is added through updateLogEntry, and a null success sends the user to
     * MainActivity.
     */
    private void refreshDetail() {

        TracMoApp.getInstance().cloudService.getDeviceDetail(device.id, true, new ResultCallback() {
            @Override
            public void onResult(Boolean success, String response) {
                TracMoUtils.logWarning(TAG, "getDetail: " + response);
                if (success == null) {
                    MapPathActivity.this.throwToMain();
                } else if (success) {
                    try {
                        JSONObject object = new JSONObject(response);
                        JSONObject jsonLastLocation = new JSONObject(object.optString("latest_location_log"));
                        reasonCode = jsonLastLocation.getInt("reason_code");

                        if(MapPathUtils.isStationCode(reasonCode)) {
                            setBtnSearch(false);
                        }

                        // Only a location log for this device updates lastPosition and the
                        // history.
                        if (device.id.equals(jsonLastLocation.optString("target_device_id"))) {
                            Gson gson = new Gson();
                            com.google.gson.JsonObject element = gson.fromJson(response, com.google.gson.JsonObject.class).get("latest_location_log").getAsJsonObject();
                            lastPosition = gson.fromJson(element, PositionVO.class);
                            newLocationReceived = true;
                            updateLogEntry(lastPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // MapPathTask gets the whole response even when reading the location failed
                    // above.
                    new MapPathTask(MapPathActivity.this).execute(response);
                }
            }
        });
    }

    private void getPathLogs() {
        TracMoUtils.logWarning(TAG, "getPathLogs is triggered");
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; logs from the last day are
        // requested.
        long oneDayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        TracMoApp.getInstance().cloudService.getPathLog(device.id, Long.toString(oneDayAgo), new ResultCallback() {
            @Override
            public void onResult(Boolean success, String response) {
                TracMoUtils.logWarning(TAG, "getPathLogs: " + response);
                if (success == null) {
                    MapPathActivity.this.throwToMain();
                } else if (success) {
                    TracMoUtils.logWarning(TAG, "got PathLogs!");
                    pathLogsJson = response;
                    // A successful but null response is stored and ignored, leaving the loading
                    // view up.
                    if (response == null) {
                        return;
                    }
                    initPathLogs(response);
                }
            }
        });
    }

    private void openEditActivity() {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("extra", 1);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Parses the firmware version of the matching MainInfo and needs at least three dot-separated
     * parts with a second part of 8 or more. Example: "1.8.3" gives 8, so true; "1.7.9" and "2.0"
     * give false.
     */
    private boolean isFirmwareSupported() {
        if(tracMo == null && device.type != 2) {
            return false;
        }

        MainInfo mainInfo = G3UtilsKt.findMainInfo(tracMo == null ? device.id : tracMo.getMajor_minor());
        String firmwareVer = mainInfo.getFirmware().getVersion();

        String[] versionSplit = firmwareVer.split("\\.");

        if(versionSplit.length > 2) {
            return Integer.parseInt(versionSplit[1]) >= 8;
        }
        else {
            return false;
        }
    }

    /**
     * Makes the bar usable only during a live or crowd-search session, sizes it to the history and
     * jumps to the newest entry.
     */
    private void initSeekBar() {
        TracMoUtils.logWarning(TAG, "initSeekBar() is triggered");
        if (connected != null && connected || crowdSearching) {
            logSeekBar.setEnabled(true);
        } else {
            logSeekBar.setEnabled(false);
        }
        // max is size - 1, the last valid index; with an empty history the else branch sets max to
        // 0 instead.
        Integer max = historyPositions.size() - 1;
        if (historyPositions.size() > 0) {
            logSeekBar.setMax(max);
            logSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    logTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(historyPositions.get(progress).getRetrievedTime()));
                    updateMapInfo(historyPositions.get(progress));
                    // While the floor plan is showing, moving to an entry without an indoor map
                    // URL falls back to the outdoor map and hides the toggle.
                    if (visibleMapView == indoorMapView) {
                        if(historyPositions.get(progress).getReasonData().getIndoorMapUrl() != null && !historyPositions.get(progress).getReasonData().getIndoorMapUrl().trim().isEmpty()) {
                            showIndoorMap();
                        } else {
                            indoorToggleButton.setVisibility(View.GONE);
                            indoorMapView.setVisibility(View.INVISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // From the initial progress of 0, this fires the listener, which draws the entry; the
            // explicit call below draws it as well. With a single entry, max is 0, progress does
            // not change, and only the explicit call draws it.
            logSeekBar.setProgress(max);
            logTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(historyPositions.get(max).getRetrievedTime()));
            // Update map view
            updateMapInfo(historyPositions.get(max));
        } else {
            // No history: the bar has nowhere to go, and the time label falls back to the
            // formatted lastSeen when that exists.
            logSeekBar.setMax(0);
            if(device.lastSeen!=null && !device.lastSeen.isEmpty()){

                String timeDisplay = TracMoUtils.formatScanTimestamp(context,device.lastSeen);
                if (timeDisplay != null) {
                    logTimeText.setText(timeDisplay);
                }
            }
        }
    }

    /**
     * Uses the indoor map URL of currentPosition, the position last drawn. The outdoor map hides
     * at once, and visibleMapView switches only when Glide delivers the bitmap.
     */
    private void showIndoorMap() {
        mapView.setVisibility(View.INVISIBLE);
        loadingAnimationView.setVisibility(View.VISIBLE);
        RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(this).asBitmap();
        builder.load(currentPosition.getReasonData().getIndoorMapUrl());
        builder.listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                mapView.setVisibility(View.VISIBLE);
                loadingAnimationView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // The copy goes to the indoor view, so the bitmap Glide handed in is not passed
                // on.
                Bitmap mutableResourceBitmap = resource.copy(Bitmap.Config.ARGB_8888, false);
                indoorMapView.setImage(ImageSource.bitmap(mutableResourceBitmap));

                // The pin is placed only when both indoor coordinates exist, and is labeled with
                // the position's time.
                if(currentPosition.getReasonData().getIndoorX() != null && currentPosition.getReasonData().getIndoorY() != null) {
                    indoorMapView.setPin(new PointF(currentPosition.getReasonData().getIndoorX().floatValue(), currentPosition.getReasonData().getIndoorY().floatValue()), true, TracMoUtils.formatDateTime(currentPosition.getRetrievedTime()));
                }
                indoorMapView.setVisibility(View.VISIBLE);
                loadingAnimationView.setVisibility(View.GONE);
                indoorToggleButton.setImageResource(R.drawable.btn_indoor_out_pressable);
                visibleMapView = indoorMapView;
                return false;
            }
        });
        // preload delivers to the listener on the main thread (submit would call it on a loader thread).
        builder.preload();
    }

    /**
     * Fills the header from the device and sets the status text and toggle by device type: type 1,
     * type 4, a connected tracker, or the last-seen tracker state.
     */
    public void assignView() {
        TracMoUtils.logWarning(TAG, "assignView is triggered");
        TracMoUtils.logWarning(TAG, "object.name " + device.name);
        Log.i("STP", device.toString());
        nameText.setText(device.name);
        if (device.image != null) {
            toolbarImage.setImageBitmap(device.image);
        }

        // Type 1 hides the status views and the toggle; setBtnSearch(null) leaves connected null,
        // and it is set to true only when the device id is this phone's identifier.
        if (device.type == 1) {
            connectStatusIcon.setSelected(true);
            connectStatusIcon.setVisibility(View.INVISIBLE);
            timeText.setVisibility(View.INVISIBLE);
            searchToggle.setVisibility(View.INVISIBLE);
            setBtnSearch(null);

            if (device.id.equals(TracMoUtils.getDeviceIdentifier())) {
                timeText.setText(R.string.connected);
                connected = true;
            } else {
                setPhoneConnectState();
            }
        } else if (device.type == 4) {
            searchToggle.setVisibility(View.GONE);
            setM1ConnectState();
        } else if (tracMo != null && tracMo.getStatus() == 1 && tracMo.getConnObservable() != null) {
            timeText.setText(R.string.connected);
            connectStatusIcon.setSelected(true);
            setBtnSearch(true);
        } else {
            setTrackerConnectState();
        }
    }

    /**
     * Turns the location_logs array into the history, sorted and without duplicates through the
     * TreeSet, then appends lastPosition if newer and sets up the bar.
     */
    private void initPathLogs(String response) {
        TracMoUtils.logWarning(TAG, "initPathLogs is triggered");
        Gson gson = new Gson();
        com.google.gson.JsonObject object = gson.fromJson(response, com.google.gson.JsonObject.class);
        // TreeSet orders entries by HistoryPositionVO's natural ordering and drops any that
        // compare equal.
        Set<HistoryPositionVO> positionVOSet = new TreeSet<>();
        Type listType = new com.google.gson.reflect.TypeToken<List<HistoryPositionVO>>() {
        }.getType();
        List<HistoryPositionVO> lsHisPos = gson.fromJson(object.get("location_logs"), listType);
        if (lsHisPos != null) {
            positionVOSet.addAll(lsHisPos);
        }
        historyPositions.addAll(positionVOSet);

        // Without a lastPosition the bar stays hidden and initialLoad stays true, so live
        // positions keep redrawing the map directly.
        if (lastPosition != null) {
            if (historyPositions.size() > 0) {
                // Example: if the last log entry was retrieved at time 1000 and lastPosition at
                // 1500, lastPosition becomes the final entry; at 1000 or earlier it is not added.
                if (lastPosition.getRetrievedTime() > historyPositions.get(historyPositions.size() - 1).getRetrievedTime()) {
                    historyPositions.add(new HistoryPositionVO(lastPosition.getGps_latitude(), lastPosition.getGps_longitude(), lastPosition.getRetrievedTime(), lastPosition.getReasonData()));
                }
            }
            initSeekBar();

            logBarLayout.setVisibility(View.VISIBLE);
            initialLoad = false;
        }
        setLoadingState(false);
    }

    /**
     * null clears the movement animation and writes the connected text and connected = true, which
     * callers that mean disconnected must overwrite afterwards; true or false loops the
     * approaching or leaving animation.
     */
    private void setMovingState(Boolean isApproaching) {
        TracMoUtils.logWarning(TAG, "setMovingState(Boolean isApproaching) is triggered");
        if (isApproaching == null) {
            animationView.setVisibility(View.GONE);
            timeText.setTextColor(getResources().getColor(R.color.gray_light));
            timeText.setText(getString(R.string.connected));
            connected = true;
        } else {
            animationView.setVisibility(View.VISIBLE);
            timeText.setTextColor(getResources().getColor(R.color.blue_primary));
            if (isApproaching) {
                animationView.setAnimation("approaching.json");
                timeText.setText(getString(R.string.approaching));
            } else {
                animationView.setAnimation("leaving.json");
                timeText.setText(getString(R.string.leaving));
            }
            animationView.loop(true);
            animationView.playAnimation();
        }
    }

    /**
     * Draws a pin in a 70 by 90 bitmap: a circle of radius 35 filling the top 70 by 70 square, and
     * a triangle from y 60 down to its tip at (35, 90).
     */
    private com.google.android.gms.maps.model.BitmapDescriptor createMarkerIcon(int colorTheme) {
        TracMoUtils.logWarning(TAG, "createMarkerIcon is triggered");

        Bitmap bitmap = Bitmap.createBitmap(70, 90, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(colorTheme);
        paint.setStyle(Paint.Style.FILL);
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(35, 90);
        p.lineTo(50, 60);
        p.lineTo(20, 60);
        canvas.drawPath(p, paint);
        canvas.drawRoundRect(new RectF(0, 0, 70, 70), 35, 35, paint);
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * After the initial load, a position newer than the last entry is appended and the bar grows
     * by one. Before the initial load it is drawn directly.
     */
    private void updateLogEntry(final MyPostion currentPosition) {
        if (!initialLoad) {
            if (historyPositions.size() > 0) {
                if (currentPosition.getRetrievedTime() > historyPositions.get(historyPositions.size() - 1).getRetrievedTime()) {
                    Integer prevProgress = logSeekBar.getProgress();
                    Integer prevMax = logSeekBar.getMax();
                    historyPositions.add(new HistoryPositionVO(currentPosition.getGps_latitude(), currentPosition.getGps_longitude(), currentPosition.getRetrievedTime(), currentPosition.getReasonData()));
                    logSeekBar.setMax(prevMax + 1);
                    // Example: with max 9 and progress 9, the bar becomes max 10 at progress 10,
                    // whose listener draws the new entry. At progress 4 it stays at 4 and the map
                    // is left as it is.
                    if (prevProgress.equals(prevMax)) {
                        logSeekBar.setProgress(logSeekBar.getMax());
                    } else {
                        logSeekBar.setProgress(prevProgress);
                    }
                }
            }
        } else {
            // History positions not ready, but still can update the map
            updateMapInfo(currentPosition);
        }
    }

    /**
     * Hides whichever map visibleMapView names behind the loading animation, or shows it again;
     * the indoor toggle reappears on unload only for the indoor map.
     */
    private void setLoadingState(boolean isLoading) {
        TracMoUtils.logWarning(TAG, "setLoadingState(boolean isLoading) is triggered");
        if (isLoading) {
            if (visibleMapView == mapView) {
                mapView.setVisibility(View.INVISIBLE);
                indoorToggleButton.setVisibility(View.GONE);
                loadingAnimationView.setVisibility(View.VISIBLE);
            } else {
                indoorMapView.setVisibility(View.INVISIBLE);
                indoorToggleButton.setVisibility(View.GONE);
                loadingAnimationView.setVisibility(View.VISIBLE);
            }
        } else {
            if (visibleMapView == mapView) {
                loadingAnimationView.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
            } else {
                loadingAnimationView.setVisibility(View.GONE);
                indoorMapView.setVisibility(View.VISIBLE);
                indoorToggleButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When shouldUpdateMap allows it, the map is cleared, one gray marker is placed with the date
     * as title and the time as snippet, and the camera moves to zoom 15. The address comes from
     * the position or from AddressLookupTask.
     */
    private void updateMapInfo(final MyPostion currentPosition) {
        TracMoUtils.logWarning(TAG, "updateMapInfo(MyPostion postion) is triggered");
        TracMoUtils.logWarning(TAG, "checkUpdateMapRequired(): " + shouldUpdateMap());
        if (shouldUpdateMap()) {
            googleMap.clear();
            LatLng currentPos = new LatLng(currentPosition.getGps_latitude(), currentPosition.getGps_longitude());
            com.google.android.gms.maps.CameraUpdate cam = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(currentPos, 15);

            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

            String strDate = sdfDate.format(new Date(currentPosition.getRetrievedTime()));
            String strTime = sdfTime.format(new Date(currentPosition.getRetrievedTime()));

            com.google.android.gms.maps.model.Marker marker = createMarker(currentPos, strDate, strTime, R.color.gray, 1.0f);
            marker.showInfoWindow();
            googleMap.animateCamera(cam);

            // Positions without an address hand the text and arrow views to AddressLookupTask,
            // which fills them later.
            if (currentPosition.getAddress() == null || currentPosition.getAddress().isEmpty()) {
                new AddressLookupTask(this, new LatLng(currentPosition.getGps_latitude(), currentPosition.getGps_longitude()), addressText, arrowRightIcon).execute();
            } else {
                addressText.setText(currentPosition.getAddress());
                arrowRightIcon.setVisibility(View.VISIBLE);
            }

            updateIndoorToggle(currentPosition);
            // Stored only after a redraw, so currentPosition always matches the marker on the map.
            this.currentPosition = currentPosition;
        }
        // Cleared even when the redraw was skipped, so a live location causes at most one skipped
        // update.
        newLocationReceived = false;
    }


    /**
     * Reads latest_location_log from a detail response and draws it; any failure to read it
     * instead clears the map and moves the camera to (0, 0).
     */
    private void initLastLocation(String data) {
        TracMoUtils.logWarning(TAG, "initLastLocation(String detail) is triggered");
        Gson gson = new Gson();
        try {
            com.google.gson.JsonObject element = gson.fromJson(data, com.google.gson.JsonObject.class).get("latest_location_log").getAsJsonObject();
            lastPosition = gson.fromJson(element, PositionVO.class);

            updateMapInfo(lastPosition);
            setLoadingState(false);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
            googleMap.clear();

            LatLng currentPos = new LatLng(0, 0);
            com.google.android.gms.maps.CameraUpdate cam = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(currentPos);
            googleMap.animateCamera(cam);
            setLoadingState(false);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        TracMoUtils.logWarning(TAG, "onMapReady is triggered");

        // Keeps the first map instance if this callback runs more than once.
        if (this.googleMap == null)
            this.googleMap = googleMap;

        MapStyleHelper.applyStyle(this.googleMap, this);

        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        // This is to ask for gps permission
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            askLocationPermission();
        }

        // The view with id 1 inside the map view and the view with id 2 inside its parent give the
        // margins to copy, so the indoor toggle lines up with the latter's right and end margins.
        int zoomControlId = Integer.parseInt("1");
        View zoomControls = mapView.findViewById(zoomControlId);

        View view = (View) zoomControls.getParent();
        int myLocationControlId = Integer.parseInt("2");
        View myLocationButton = view.findViewById(myLocationControlId);

        RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indoorToggleButton.getLayoutParams();
        layoutParams.rightMargin = parameter.rightMargin;
        layoutParams.setMarginEnd(parameter.getMarginEnd());
        indoorToggleButton.setLayoutParams(layoutParams);

        // The loading view stays until initLastLocation or initPathLogs clears it.
        setLoadingState(true);
    }

    /**
     * Collects RSSI readings for this tracker's address in windows; each window's median is
     * compared with the last one to show the tracker approaching, leaving or neither. Every
     * matching reading is printed.
     */
    public void onEventMainThread(TitledCount event) {
        TracMoUtils.logWarning(TAG, "onEventMainThread(RssiEvent event) is triggered");
        if (tracMo != null && tracMo.getBdAddress().equals(event.title)) {
            if (rssiSampleCount < 5) {
                rssiSamples[rssiSampleCount] = (double) event.total;
                rssiSampleCount += 1;
            } else {
                // Example: readings -70, -72, -68, -71, -69 plus the 0.0 slot sort to -72, -71,
                // -70, -69, -68, 0.0, so the median is (-70 + -69) / 2 = -69.5.
                Arrays.sort(rssiSamples);
                double currentRssi = (rssiSamples[2] + rssiSamples[3]) / 2.0d;
                // previousRssi of 0 means there is no baseline yet, so the first median only
                // records one.
                if (previousRssi != 0) {
                    if (previousRssi > -60 && currentRssi > -60) {
                        // both readings strong: no movement shown
                        setMovingState(null);
                    } else {
                        // A change of more than 5 in either direction counts as movement. Example:
                        // -75 then -68 is +7, which calls setMovingState(true) and shows
                        // "approaching". -68 then -75 shows "leaving". -70 then -67 is only +3 and
                        // clears the state.
                        if (currentRssi - previousRssi > 5) {
                            setMovingState(true);
                        } else if (currentRssi - previousRssi < -5) {
                            setMovingState(false);
                        } else {
                            setMovingState(null);
                        }
                    }
                }
                // The median becomes both the next baseline and the first sample of the next
                // window, so four new readings fill indices 1 to 4 before the next comparison; the
                // reading that triggered this computation is shown but not stored.
                previousRssi = currentRssi;
                rssiSamples[0] = currentRssi;
                rssiSampleCount = 1;
            }
            rssiText.setText(String.format("%1$s", event.total));
        }
    }

    /**
     * The indoor toggle is visible only for a position with reason data and a non-empty indoor map
     * URL.
     */
    private void updateIndoorToggle(MyPostion currentPosition) {
        if (currentPosition.getReasonData() != null) {
            if (currentPosition.getReasonData().getIndoorMapUrl() != null && !currentPosition.getReasonData().getIndoorMapUrl().isEmpty()) {
                indoorToggleButton.setVisibility(View.VISIBLE);
            } else {
                indoorToggleButton.setVisibility(View.GONE);
            }
        } else {
            indoorToggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes connected first, then sets the toggle's visibility, labels and checked state. The tag
     * is set before setChecked so that the listener sees equal values and sends no command.
     */
    private void setBtnSearch(Boolean isConnect) {
        TracMoUtils.logWarning(TAG, "setBtnSearch(Boolean connect) is triggered");

        connected = isConnect;
        if (device.type == 1) {
            searchToggle.setVisibility(View.INVISIBLE);
        } else if (isConnect == null || isConnect || (crowdSearching && reasonCode == null)) {
            searchToggle.setVisibility(View.VISIBLE);
            searchToggle.setTextOn(getString(R.string.stop));
            searchToggle.setTextOff(getString(R.string.ring));
            searchToggle.setTag(false);
            searchToggle.setChecked(false);
        } else {
            // Devices shared from another account get no toggle while not connected.
            if (device.sharedState.equals("shared_from")) {
                searchToggle.setVisibility(View.GONE);
            } else if(MapPathUtils.isStationCode(reasonCode)) {
                // set isChecked, but not trigger the onCheckedChanged listener
                boolean wasChecked = searchToggle.isChecked();
                boolean isChecked = false;
                // Station reason codes: 412 and codes without a case keep the current check, 403
                // and 406 enable crowd-search ringing (406 also cancels a running
                // crowdSearchTask), 404 turns it off, and 405 returns leaving the toggle as it
                // was, though connected is already false.
                switch (reasonCode) {
                    case 412:
                        crowdSearching = true;
                        isChecked = wasChecked;
                        break;
                    case 403:
                        crowdSearching = true;
                        break;
                    case 404:
                        crowdSearching = false;
                        break;
                    case 405:
                        return;
                    case 406:
                        crowdSearching = true;
                        if(crowdSearchTask != null && crowdSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                            crowdSearchTask.cancel(true);
                        }
                        break;
                    default:
                        isChecked = wasChecked;
                        break;
                }

                // While crowdSearching is on, the toggle keeps ring and stop labels; otherwise it
                // shows the crowd-search start and stop labels.
                if(crowdSearching) {
                    searchToggle.setTextOn(getString(R.string.stop));
                    searchToggle.setTextOff(getString(R.string.ring));
                } else {
                    searchToggle.setTextOn(getString(R.string.stop_crowd_search));
                    searchToggle.setTextOff(getString(R.string.start_crowd_search));
                }

                searchToggle.setTag(isChecked);
                searchToggle.setChecked(isChecked);
            } else {
                searchToggle.setTextOn(getString(R.string.stop_crowd_search));
                searchToggle.setTextOff(getString(R.string.start_crowd_search));

                // The checked state mirrors the locally stored crowd_search column: "lost" shows
                // crowd search as running.
                if("lost".equals(TracMoApp.getInstance().dataStore.getTrackerColumn(device.type, device.id, "crowd_search"))){
                    TracMoUtils.logWarning(TAG, "is lost");
                    searchToggle.setTag(true);
                    searchToggle.setChecked(true);
                } else {
                    searchToggle.setTag(false);
                    searchToggle.setChecked(false);
                }
            }
        }

    }

    /**
     * Turns a user toggle into a command, choosing the path by connected and reasonCode;
     * programmatic changes are filtered out by comparing with the tag.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TracMoUtils.logWarning(TAG, "onCheckedChanged(CompoundButton buttonView, boolean isChecked) is triggered");
            TracMoUtils.logWarning(TAG, searchToggle.getTag()+"_onCheckedChanged_"+isChecked);

            // The tag holds the last state the code itself applied. Example: setTag(true) then
            // setChecked(true) gives true == true and returns; a user tap from unchecked with tag
            // false gives true != false, so the tag becomes true and a command goes out.
            if (isChecked == (Boolean) searchToggle.getTag()) {
                return;
            } else {
                searchToggle.setTag(isChecked);
            }

            TracMoUtils.logWarning(TAG, connected+"_isConnect"+"; isChecked_"+isChecked);

            // Not connected, reason code 11 and currentUrl equal to this phone's identifier:
            // connect directly so that a size-1 packet can send the ring, and give up after 60
            // seconds.
            if ((connected == null || !connected) && reasonCode != null && reasonCode == 11 && AppState.currentUrl.equals(TracMoUtils.getDeviceIdentifier())) {
                if(disconnectTimer != null) {
                    disconnectTimer.cancel();
                }
                waitingForConnect = true;
                BackgroundScan.INSTANCE.stopBackgroundScan();
                TracService.getInstance().connectTracMo(tracMo.getBdAddress());
                disconnectTimer = new Timer();
                TimerTask disconnectTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        waitingForConnect = false;
                        tracMo.bIsDisconnectedByOp = true;
                        tracMo.disconnectG3Rx();
                        disconnectTimer.cancel();
                        BackgroundScan.INSTANCE.startBackgroundScan();
                    }
                };

                disconnectTimer.schedule(disconnectTimerTask, 60000);
                return;
            }

            // Cloud ring path for connected == null; the progress dialog closes when the cloud
            // answers, and only a ring request starts a DelayedTask.
            if (connected == null) {
                progressDialog = UiUtils.showProgress(progressDialog, MapPathActivity.this);
                if (isChecked) {
                    new DelayedTask(MapPathActivity.this).execute(System.currentTimeMillis());
                }
                TracMoApp.getInstance().cloudService.ringDevice(device.id, isChecked, new ResultCallback() {
                    @Override
                    public void onResult(Boolean success, String response) {
                        UiUtils.dismissProgress(progressDialog, context);
                        if (success == null) {
                            MapPathActivity.this.throwToMain();
                        }
                    }
                });
            } else if (connected) {
                // Connected over Bluetooth, so the command is written directly.
                ringOrStopTracker(isChecked);
            } else {
                // Station-code crowd search rings through the cloud; any running crowdSearchTask
                // is cancelled first, and a successful ring request starts a new one that is kept
                // for later cancelling.
                if(MapPathUtils.isStationCode(reasonCode) && crowdSearching) {
                    if(crowdSearchTask != null && crowdSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                        crowdSearchTask.cancel(true);
                    }

                    // send ring to cloud
                    TracMoApp.getInstance().cloudService.ringDevice(device.id, isChecked, new ResultCallback() {
                        @Override
                        public void onResult(Boolean success, String detail)
                        {
                            if (success != null && success)
                            {
                                if(isChecked) {
                                    crowdSearchTask = new DelayedTask(MapPathActivity.this);
                                    crowdSearchTask.execute(System.currentTimeMillis());
                                }
                            }
                        }
                    });
                } else {
                    // Any other disconnected case switches the cloud crowd search on or off; only
                    // a null success triggers throwToMain.
                    TracMoApp.getInstance().cloudService.updateCrowdSearch(device.id, isChecked, new ResultCallback() {
                        @Override
                        public void onResult(Boolean success, String response) {
                            if (success == null) {
                                MapPathActivity.this.throwToMain();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Any Wrapper event restarts at FrontActivity in a new task with the old task cleared, and
     * closes this screen.
     */
    public void onEventMainThread(Wrapper le) {
        TracMoUtils.logWarning(TAG, "onEventMainThread(LogoutEvent event) is triggered");
        Intent intent = new Intent(getApplicationContext(), FrontActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();// Destroy this activity
    }

    public void onEventMainThread(MessageModel ne) {
        TracMoUtils.logWarning(TAG, "onEventMainThread(NewLocationEvent event) is triggered");
        // Only a message for this device's id replaces lastSeen and updates lastPosition and the
        // log.
        try {
            JSONObject object = new JSONObject(ne.message);
            if (device.id.equals(object.optString("target_device_id"))) {
                device.lastSeen = ne.message;
                // The whole message is read as a PositionVO, so the location fields sit at the top
                // level of the message.
                lastPosition = new Gson().fromJson(ne.message, PositionVO.class);
                newLocationReceived = true;
                updateLogEntry(lastPosition);
            }
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }

    }

    /**
     * With connected non-null and a station reason code, only the toggle is reset, tag first so
     * the listener stays silent; otherwise a stop ring goes to the cloud and the progress dialog
     * is dismissed when it answers.
     */
    public void onEventMainThread(PlaceholderModel ne) {
        TracMoUtils.logWarning(TAG, "onEventMainThread(CounterEvent event) is triggered");
        if (connected != null && MapPathUtils.isStationCode(reasonCode)) {
            searchToggle.setTag(false);
            searchToggle.setChecked(false);
        } else {
            TracMoApp.getInstance().cloudService.ringDevice(device.id, false, new ResultCallback() {
                @Override
                public void onResult(Boolean success, String detail) {
                    UiUtils.dismissProgress(progressDialog, context);
                    if (success == null) {
                        MapPathActivity.this.throwToMain();
                    }
                }
            });
        }
    }

    public void onEventMainThread(TextModel me) {
        TracMoUtils.logWarning(TAG, "onEventMainThread(MessageEvent event) is triggered");

        String textData = me.text;
        if (textData != null) {
            TracMoUtils.logWarning(TAG, "updateDeviceName " + textData);
            UiUtils.showMessage(MapPathActivity.this, null, textData);

            // Clearing the text means a second delivery of the same event object shows nothing.
            me.text = null;
            TracMoUtils.logWarning(TAG, "updateDeviceName " + me.text);

        }
    }

    public void onEventMainThread(Holder le) {
        if (le == null) {
            return;
        }
        TracMoUtils.logDebug(TAG, "on GetMainFromCloud");
    }

    /**
     * Marker clicks copy the marker's tag into the address line and show the arrow only if that
     * text is not empty.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        TracMoUtils.logWarning(TAG, "onMarkerClick(final Marker marker) is triggered");
        // The position marker carries no address tag: the address line already shows its address.
        if (marker.getTag() == null) return false;
        addressText.setText((String) marker.getTag());
        if (addressText.getText().length() > 0) {
            arrowRightIcon.setVisibility(View.VISIBLE);
        } else {
            arrowRightIcon.setVisibility(View.GONE);
        }
        // Returning false keeps the map's default click handling for the marker.
        return false;
    }

    /**
     * colorTheme here is a color resource id (R.color.gray from updateMapInfo). createMarkerIcon
     * passes its argument straight to Paint.setColor.
     */
    private com.google.android.gms.maps.model.Marker createMarker(LatLng latLng, String markerTitle, String markerComment, int colorTheme, float alpha) {
        TracMoUtils.logWarning(TAG, "createMarker is triggered");
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(markerTitle);
        markerOptions.snippet(markerComment);
        markerOptions.icon(createMarkerIcon(androidx.core.content.ContextCompat.getColor(context, colorTheme)));
        markerOptions.alpha(alpha);
        // The returned marker is what updateMapInfo opens the info window on.
        return googleMap.addMarker(markerOptions);
    }

    // Merges a device detail response into the current device
    public boolean parseDetail(String response) {
        TracMoUtils.logWarning(TAG, "parseDetail " + response);
        try {
            JSONObject object = new JSONObject(response);
            // A missing sharing object becomes an empty one, so the optString and optBoolean reads
            // below fall back to their defaults.
            JSONObject sharingObj = object.optJSONObject("sharing");
            if (sharingObj == null) sharingObj = new JSONObject();
            if (device.type == 1 || device.type == 2 || device.type == 4) {
                // The photo is refreshed only when its URL differs from the stored one; an asset
                // image wins over a download, and only a downloaded image is saved to storage.
                if (!object.optString("photo").equals(TracMoApp.getInstance().dataStore.getPicUrl(device.type, device.id))) {    //update image
                    String fileName = TObject.buildFileName(device.type, device.id);
                    TracMoUtils.logDebug(TAG, "file name: " + fileName);
                    fileName += ".jpg";
                    Bitmap bitmap = TracMoUtils.loadBitmapFromAsset(object.getString("photo"));
                    if (bitmap == null) {
                        bitmap = TracMoUtils.downloadImage(object.getString("photo"));
                        TracMoUtils.saveImageToStorage(fileName, bitmap);
                    } else {
                        // An asset image needs no stored copy, so any file saved for this device
                        // is deleted.
                        TracMoUtils.deleteImageFromStorage(fileName);
                    }

                    if (bitmap != null) {
                        device.image = UiUtils.toCircleBitmap(bitmap);
                        bitmap.recycle();
                    }
                }

                TracMoApp.getInstance().dataStore.updateTrackerColumn(device.type, device.id, "category", object.optString("category"));
            }

            TracMoUtils.logDebug(TAG, device.type + "object.name " + object.optString("firmware_version"));

            String originalName = sharingObj.optString("original_name");
            TracMoUtils.logDebug(TAG, "originalName " + originalName);

            device.url = object.optString("photo");
            device.lastSeen = object.optString("latest_location_log");
            // The sharing status keeps the current sharedState when the response has none.
            device.sharedState = sharingObj.optString("status", device.sharedState);
            device.isPending = sharingObj.optBoolean("is_pending");

            TracMoApp.getInstance().dataStore.insertDetail(device,
                    object.optString("crowd_search_status"),
                    object.optLong("activated_at"),
                    object.optString("color_code"),
                    sharingObj.optString("whom_email"),
                    sharingObj.optString("whom_fullname"),
                    sharingObj.optString("whom_photo_url"),
                    originalName);
            // The optInt value is not kept; this line only affects the result: a
            // latest_location_log that is not JSON object text makes the constructor throw, and
            // the method returns false even though insertDetail has already run.
            new JSONObject(device.lastSeen).optInt("gps_accuracy");
            return true;
        } catch (JSONException e) {
            TracMoUtils.logError(TAG, e.toString());
            return false;
        }
    }

    /**
     * Writes the ring or stop command to the tracker and shows a progress dialog; a ring is also
     * reported through ReportManager. Nothing happens without a tracMo.
     */
    private void ringOrStopTracker(boolean isRing) {
        TracMoUtils.logWarning(TAG, "ringOrStopTracker(boolean ring) is triggered");
        TracMoUtils.logWarning(TAG, tracMo+"_tracMo");
        if (tracMo != null) {
            byte[] ringCmd;
            if (isRing) {
                ringCmd = AudioConstants.ringCommand();
                ReportManager.reportFindTracmo(tracMo.getMajor_minor());
            } else {
                ringCmd = AudioConstants.stopCommand;
                TracMoUtils.logWarning(TAG, "COMMAND_STOP_PLAYING");
            }
            TracService.getInstance().writeCommand(tracMo, ringCmd);
            progressDialog = UiUtils.showProgress(progressDialog, this);
            if (progressDialog.isShowing()) {
                final WaitingDialog progress = progressDialog;
                Handler handler = new Handler();
                // After 5 seconds the toggle is reset, tag first so the listener sends nothing,
                // and the dialog captured at send time is dismissed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchToggle.setTag(false);
                        searchToggle.setChecked(false);
                        progress.dismiss();
                    }
                }, 5000L);
            }
        }
    }
}

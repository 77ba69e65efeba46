package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.norterix.tracmo.Repository.AppUpdateChecker;
import com.norterix.tracmo.MainGridAdapter;
import com.norterix.tracmo.Object.AppConst;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.Station.activity.StationDisplayActivity;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.constant.MainSequenceStore;
import com.norterix.tracmo.event.IndexModel;
import com.norterix.tracmo.event.Token;
import com.norterix.tracmo.event.Wrapper;
import com.norterix.tracmo.task.MainSyncTask;
import com.norterix.tracmo.ui.dynamicGrid.DynamicGridView;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.MainUiVO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Main screen: the grid of shortcuts and devices (TracMoApp.gridAdapter). The order of the grid is
 * the saved main_sequence (MainSequenceStore); devices are read from the database that
 * DataUtil.parseMain fills from GET /user/main. Pull to refresh fetches the main list again, the
 * edit button lets tiles be dragged to another place or removed, and the hint line toggles the
 * Bluetooth-monitor hint mode.
 */
public class MainActivity extends LocaleBaseActivity {

    String tag = MainActivity.class.getSimpleName();

    /** Its spinner is stopped by RefreshObserver. */
    SwipeRefreshLayout refreshLayout;

    /** How long the refresh spinner turns at most when the answer does not come. */
    private static final long REFRESH_TIMEOUT_SECONDS = 10;

    private DynamicGridView gridView;
    private MainGridAdapter gridAdapter;
    private TextView editButton;
    private TextView hintText;
    private TextView hintStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        refreshLayout = findViewById(R.id.main_refresh);
        gridView = findViewById(R.id.dynamic_grid);
        editButton = findViewById(R.id.main_edit);
        hintText = findViewById(R.id.main_hint);
        hintStateText = findViewById(R.id.main_hint_state);

        gridAdapter = new MainGridAdapter(this, 3, gridView);
        TracMoApp.gridAdapter = gridAdapter;
        gridView.setAdapter(gridAdapter);
        loadGrid();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTileClick(position);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startEditMode(position);
                return true;
            }
        });
        gridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                saveMainUi(MainActivity.this);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridView.isEditMode()) {
                    stopEditMode();
                } else {
                    startEditMode(AdapterView.INVALID_POSITION);
                }
            }
        });
        findViewById(R.id.main_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AccountActivity.class));
            }
        });
        hintStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TracMoApp.getInstance().uiHelper.toggleHint();
                bindHint();
                gridAdapter.notifyDataSetChanged();
            }
        });
        bindHint();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchMain();
                Observable.timer(REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .subscribe(new RefreshObserver(MainActivity.this));
            }
        });

        startTracService();
        handleExtras(getIntent());
        fetchMain();
        new AppUpdateChecker(this).checkForUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateBadge();
        bindHint();
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (TracMoApp.gridAdapter == gridAdapter && isFinishing()) {
            TracMoApp.gridAdapter = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (gridView.isEditMode()) {
            stopEditMode();
            return;
        }
        super.onBackPressed();
    }

    /** Called by MainSyncTask after the main data has been parsed. */
    public void onMainParsed() {
        loadGrid();
        refreshLayout.setRefreshing(false);
    }

    /** Counts changed (FCM message or a main list parsed by FcmTask): the grid is read again. */
    public void onEventMainThread(Token token) {
        loadGrid();
    }

    /** The number of Stations the account holds: the Station shortcut is shown only with one. */
    public void onEventMainThread(IndexModel stations) {
        if (stations.index > 0) {
            MainSequenceStore.addFifthItem(this);
        } else {
            MainSequenceStore.removeFifthItem(this);
        }
        loadGrid();
    }

    /** Signed out (by the cloud or another device): back to the sign-in choice. */
    public void onEventMainThread(Wrapper wrapper) {
        Intent intent = new Intent(getApplicationContext(), FrontActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Asks the cloud for the main list; its answer is parsed into the database by MainSyncTask. */
    private void fetchMain() {
        TracMoApp.getInstance().cloudService.getUserMain(new ResultCallback() {
            @Override
            public void onResult(Boolean success, String result) {
                TracMoUtils.logDebug(tag, "getUserMain: " + success);
                if (success != null && success && result != null && !isDestroyed()) {
                    new MainSyncTask(MainActivity.this).execute(result);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /** The service watches the trackers; it is started when it does not run yet. */
    private void startTracService() {
        if (TracService.getInstance() != null && TracMoUtils.isServiceRunning(TracService.class, this)) {
            return;
        }
        Intent serviceIntent = new Intent(this, TracService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            TracMoUtils.logError(tag, e.toString());
        }
    }

    /**
     * "extra" names what another screen asks for: an app shortcut to add (a mode key, "faq", or
     * the int 1 / 2 of the map view and cart buttons), "phone" to add this phone, "get_main" or a
     * device id to fetch the main list again.
     */
    private void handleExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("extra")) {
            return;
        }
        Object extra = extras.get("extra");
        intent.removeExtra("extra");
        if (extra instanceof Integer) {
            addShortcut(new MainUiVO(0, String.valueOf(extra)));
        } else if (extra instanceof String) {
            String key = (String) extra;
            if (AppConst.modeLabelIds.containsKey(key)) {
                addShortcut(new MainUiVO(3, key));
            } else if (key.equals("phone")) {
                startActivity(new Intent(this, AddPortalActivity.class));
            } else {
                fetchMain();
            }
        }
    }

    /** Adds a shortcut tile at the end of the grid unless it is there already. */
    private void addShortcut(MainUiVO ui) {
        if (MainSequenceStore.hasKey(ui.getKey(), this)) {
            return;
        }
        TObject item = createItem(ui);
        if (item != null) {
            gridAdapter.addItem(item);
            saveMainUi(this);
        }
    }

    /**
     * Rebuilds the grid in the saved order. The order is saved back only when an entry had no
     * tile any more, so a parse that adds a device to it meanwhile is not overwritten.
     */
    private void loadGrid() {
        ensureSequence(this);
        gridAdapter.clearItems();
        ArrayList<MainUiVO> sequence = MainSequenceStore.loadSequence(this);
        for (MainUiVO ui : sequence) {
            TObject item = createItem(ui);
            if (item != null) {
                gridAdapter.addItem(item);
            }
        }
        if (gridAdapter.getCount() != sequence.size()) {
            saveMainUi(this);
        }
    }

    /** The tile of one saved entry: a shortcut button, a mode shortcut, or a device from the database. */
    private TObject createItem(MainUiVO ui) {
        switch (ui.getType()) {
            case 0:
                int code;
                try {
                    code = Integer.parseInt(ui.getKey());
                } catch (NumberFormatException e) {
                    return null;
                }
                if (code < 0 || code > 5) {
                    return null;
                }
                TObject button = new TObject(shortcutLabel(code), code);
                if (code == 3) {
                    button.number = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
                            .getInt("notification_num", 0);
                }
                return button;
            case 3:
                if (!AppConst.modeLabelIds.containsKey(ui.getKey())) {
                    return null;
                }
                return new TObject(3, ui.getKey());
            default:
                return TracMoApp.getInstance().dataStore.queryMain(new TObject(ui.getType(), ui.getKey()));
        }
    }

    private String shortcutLabel(int code) {
        switch (code) {
            case 0:
                return getString(R.string.main_add_device);
            case 1:
                return getString(R.string.btn_map_view);
            case 2:
                return String.format(getString(R.string.btn_buy_tracmo), getString(R.string.portal_tracmo));
            case 3:
                return getString(R.string.notifications);
            case 4:
                return getString(R.string.tracmo_app);
            default:
                return getString(R.string.main_station);
        }
    }

    /** The notifications tile shows the unread count that parseMain and FCM store. */
    private void updateBadge() {
        int unread = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getInt("notification_num", 0);
        for (Object object : gridAdapter.getItems()) {
            TObject item = (TObject) object;
            if (item.type == 0 && item.btnCode == 3) {
                item.number = unread;
            }
        }
    }

    private void bindHint() {
        TracMoApp.getInstance().uiHelper.bindHint(hintText);
        hintStateText.setText(TracMoApp.getInstance().uiHelper.getHintText());
    }

    /** Edit mode: tiles show their delete icons and the long-pressed one can be dragged. */
    private void startEditMode(int position) {
        gridView.startEditMode(position);
        refreshLayout.setEnabled(false);
        editButton.setText(R.string.main_done);
    }

    private void stopEditMode() {
        gridView.stopEditMode();
        refreshLayout.setEnabled(true);
        editButton.setText(R.string.edit);
        saveMainUi(this);
    }

    /** A tap opens the tile's screen (in edit mode taps only move or remove tiles). */
    private void onTileClick(int position) {
        if (gridView.isEditMode()) {
            return;
        }
        TObject item = (TObject) gridAdapter.getItem(position);
        Intent intent = null;
        switch (item.type) {
            case 0:
                switch (item.btnCode) {
                    case 0:
                        intent = new Intent(this, AddPortalActivity.class);
                        break;
                    case 1:
                        intent = new Intent(this, MapViewActivity.class);
                        break;
                    case 2:
                        String lang = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE).getString("language", "en-us");
                        TracMoUtils.openUrl(this, "https://shop.example?lang=" + lang);
                        return;
                    case 3:
                        intent = new Intent(this, NotificationActivity.class);
                        intent.putExtra("position", position);
                        break;
                    case 4:
                        intent = new Intent(this, AppActivity.class);
                        break;
                    case 5:
                        intent = new Intent(this, StationDisplayActivity.class);
                        break;
                }
                break;
            case 3:
                if (item.id.equals("faq")) {
                    String language = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE).getString("language", "en-us");
                    TracMoUtils.openUrl(this, "https://help.example/faq/?lang=" + language);
                    return;
                }
                intent = new Intent(this, ChooseTracActivity.class);
                intent.putExtra("extra", item.id);
                break;
            default:
                intent = new Intent(this, MapPathActivity.class);
                intent.putExtra("position", position);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /** A first start has no saved order yet: the shortcut buttons come first. */
    private static void ensureSequence(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sp_ui", Context.MODE_PRIVATE);
        if (sp.getString("main_sequence", null) != null) {
            return;
        }
        ArrayList<MainUiVO> sequence = new ArrayList<>();
        for (int code = 0; code <= 4; code++) {
            sequence.add(new MainUiVO(0, String.valueOf(code)));
        }
        sp.edit().putString("main_sequence", new Gson().toJson(sequence)).apply();
    }

    /**
     * Saves the order of the grid items to "main_sequence" in sp_ui, as MainSequenceStore reads it:
     * shortcut buttons (type 0) by btnCode, every other item by its id.
     */
    public static void saveMainUi(Context context) {
        if (context == null || TracMoApp.gridAdapter == null) {
            return;
        }
        LinkedHashSet<MainUiVO> sequence = new LinkedHashSet<>();
        for (Object item : TracMoApp.gridAdapter.getItems()) {
            TObject object = (TObject) item;
            String key = object.type == 0 ? String.valueOf(object.btnCode) : object.id;
            sequence.add(new MainUiVO(object.type, key));
        }
        context.getSharedPreferences("sp_ui", Context.MODE_PRIVATE).edit()
                .putString("main_sequence", new Gson().toJson(new ArrayList<>(sequence)))
                .apply();
    }

    /** Redraws the grid after items were added or removed and saves the new order. */
    public static void refreshList(Context context) {
        if (TracMoApp.gridAdapter == null) {
            return;
        }
        TracMoApp.gridAdapter.notifyDataSetChanged();
        saveMainUi(context);
    }
}

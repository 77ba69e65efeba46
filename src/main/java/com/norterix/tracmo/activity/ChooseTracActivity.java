/*
 * Shows the setup screen for one integration mode, given as the "extra" string of the starting
 * intent, and lets the user turn it on or off. Four modes (silent, scene, M1, webhook) are local
 * and always count as enabled. Any other mode gets a CloudClient2 that reports whether it is
 * activated, and that client is used to unlink or to begin the OAuth redirect. onNewIntent
 * finishes the connection with authenticate followed by discovery. The connected state lives in
 * spotImage's selected flag, which updateConnectionView sets and onButtonClick reads. The context
 * field acts as an "activity alive" flag for every cloud callback.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norterix.tracmo.Object.AppConst;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.cloud.CloudClient2;
import com.norterix.tracmo.ui.CustomGridView;
import com.norterix.tracmo.ui.M1Presenter;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.ui.adapter.DeviceListAdapter;
import com.norterix.tracmo.ui.adapter.SceneListAdapter;
import com.norterix.tracmo.ui.scene.SceneMenu;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseTracActivity extends LocaleBaseActivity {

    /**
     * Log tag for this activity, taken from the simple class name.
     */
    public static final String TAG = ChooseTracActivity.class.getSimpleName();
    /**
     * Set in onCreate and nulled in onDestroy. Every asynchronous callback checks it first, so it
     * skips UI work once the activity has been destroyed.
     */
    private Context context;
    /**
     * Mode key from the intent. It picks the layout branch, the button labels and the click
     * behaviour, always by exact string comparison.
     */
    private String mode;
    /**
     * Created only in checkConnection, and only for non-local modes that have network. It stays
     * null for the four local modes, and for cloud modes while the device is offline.
     */
    private CloudClient2 cloud;
    /**
     * Passed to UiUtils.showProgress and replaced by what it returns, so later dismissProgress
     * calls act on the dialog that is currently showing.
     */
    private WaitingDialog loadingDialog;

    private LinearLayout hintLayout;
    private RelativeLayout trackerLayout;
    private ImageView spotImage;
    private TextView connectText;
    private Button connectButton;

    /**
     * Wraps the base context with LocaleBaseActivity.localizedContext, so string lookups on this
     * screen use the app's chosen locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleBaseActivity.localizedContext(newBase));
    }

    /**
     * Click handler that first checks the quantum link by view id. For any other view it branches
     * on spotImage.isSelected(), which means "connected/enabled" as set by updateConnectionView.
     */
    public void onButtonClick(View v) {
        if (v.getId() == R.id.powered_by_quantum) {
            TracMoUtils.openUrl(context, getString(R.string.quantum));
            return;
        }

        // Enabled case. Scene mode adds a scene, the other local modes are removed from the main
        // grid, and cloud modes are unlinked.
        if (spotImage.isSelected()) {
            if (mode.equals("scene-mode")) {
                startActivity(new Intent(context, EditSceneActivity.class));
            } else if (mode.equals("M1-mode") || mode.equals("webhook-mode") || mode.equals("silent-mode")) {
                // Looks for the main-grid item whose id equals the mode key. It removes that item,
                // persists the main UI, and restarts MainActivity. The break ends the loop right
                // after the first match.
                for (Object obj : TracMoApp.gridAdapter.getItems()) {
                    if (mode.equals(((TObject) obj).id)) {
                        TracMoApp.gridAdapter.removeItem(obj);
                        MainActivity.saveMainUi(context);

                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops the current back stack, so
                        // MainActivity starts fresh and rebuilds from the saved UI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }
                }
            } else {
                loadingDialog = UiUtils.showProgress(loadingDialog, ChooseTracActivity.this);
                // Unlinking with result true shows the disconnected state and deletes the stored
                // data for this mode. A false or null result only shows a try-later message.
                cloud.unlink(new CloudClient2.Callback2() {
                    @Override
                    public void onResult(Boolean result, String private_token) {
                        // A null context means onDestroy already ran, so no dialog or view may be
                        // touched.
                        if (context == null) {
                            return;
                        }
                        UiUtils.dismissProgress(loadingDialog, context);
                        if (result != null && result) {
                            updateConnectionView(false);

                            TracMoApp.getInstance().dataStore.deleteXim(mode);
                        } else {
                            UiUtils.showMessage(context, 0, R.string.caution_c_try_later);
                        }
                    }
                });
            }
        } else {
            // Disabled case. IFTTT and Alexa hand off to their own apps by package name, and every
            // other cloud mode starts an OAuth redirect.
            if (mode.equals("ifttt")) {
                TracMoUtils.launchAppOrMarket(context, "com.ifttt.ifttt");
            } else if (mode.equals("alexa-skill")) {
                TracMoUtils.launchAppOrMarket(context, "com.amazon.dee.ctx");
            } else {
                // The client is null when an earlier checkConnection stopped because the network
                // was down. Calling it again retries and shows the same message if the device is
                // still offline.
                if (cloud == null) {
                    checkConnection();
                    return;
                }
                loadingDialog = UiUtils.showProgress(loadingDialog, ChooseTracActivity.this);
                // This callback only reports a null result. It never marks the mode connected;
                // that happens later in onNewIntent.
                cloud.oauthRedirect(new CloudClient2.Callback2() {
                    @Override
                    public void onResult(Boolean result, String private_token) {
                        if (context == null) {
                            return;
                        }
                        UiUtils.dismissProgress(loadingDialog, context);
                        if (result == null) {
                            UiUtils.showMessage(context, 0, R.string.caution_c_try_later);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_trac);
        context = this;
        // With no mode the screen has nothing to show, so it backs out before any view is looked
        // up.
        mode = getIntent().getStringExtra("extra");
        Log.i(TAG, String.valueOf(mode));
        if (mode == null) {
            onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // setupTracGrid and the disable path read the shared TracMoApp.gridAdapter, so the screen
        // closes when it is absent.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.toolbar_img)).setImageResource(AppConst.modeIconIds.get(mode));

        // Local modes make this hint visible in the switch below. Cloud modes show it only after
        // isActivated returns a non-null answer.
        hintLayout = findViewById(R.id.clM1Hint);
        RelativeLayout ximLayout = findViewById(R.id.rl_xim);

        trackerLayout = findViewById(R.id.rl_tracker);
        LinearLayout alexaLayout = findViewById(R.id.ll_alexa);
        TextView blueText = findViewById(R.id.txt_blue);
        blueText.setText(String.format(getString(R.string.alexa_page1), getString(R.string.app_name)));
        TextView grayText = findViewById(R.id.txt_gray);
        grayText.setText(String.format(getString(R.string.alexa_page2), getString(R.string.app_name)));
        TextView describeText = findViewById(R.id.txt_describe);

        spotImage = findViewById(R.id.spot_connect);
        connectText = findViewById(R.id.txt_connect);
        connectButton = findViewById(R.id.btn_connect);

        // Runs before the switch, so for the four local modes the enabled labels are already set
        // when the per-mode layout is built.
        checkConnection();

        // Picks which panels to show for each mode. IFTTT, Alexa and silent reuse the Alexa text
        // block with different strings.
        switch (mode) {
            case "alexa-skill":
                alexaLayout.setVisibility(View.VISIBLE);
                break;
            case "ifttt":
                alexaLayout.setVisibility(View.VISIBLE);
                blueText.setVisibility(View.GONE);
                grayText.setText(String.format(getString(R.string.iftttt_page), getString(R.string.app_name)));
                grayText.setGravity(Gravity.CENTER);
                break;
            case "silent-mode": {
                hintLayout.setVisibility(View.VISIBLE);
                alexaLayout.setVisibility(View.VISIBLE);
                blueText.setVisibility(View.GONE);
                grayText.setText(String.format(getString(R.string.silent_page), getString(R.string.app_name)));
                grayText.setGravity(Gravity.CENTER);

                findViewById(R.id.powered_by_quantum).setVisibility(View.GONE);
                break;
            }
            case "scene-mode": {
                hintLayout.setVisibility(View.VISIBLE);
                ximLayout.setVisibility(View.VISIBLE);
                describeText.setText(getResources().getString(R.string.scenes));

                findViewById(R.id.powered_by_quantum).setVisibility(View.GONE);
                findViewById(R.id.rl_scene_choice).setVisibility(View.VISIBLE);
                setupSceneLayout();
                break;
            }
            case "M1-mode": {
                hintLayout.setVisibility(View.VISIBLE);
                ximLayout.setVisibility(View.VISIBLE);
                describeText.setText(getResources().getString(R.string.m1));

                findViewById(R.id.powered_by_quantum).setVisibility(View.GONE);
                findViewById(R.id.rl_m1_choice).setVisibility(View.VISIBLE);
                setupM1Layout();
                break;
            }
            // Webhook deliberately falls into the default branch, so it also shows the xim panel
            // and the tracker grid. Every cloud mode other than IFTTT and Alexa lands in default
            // too.
            case "webhook-mode": {
                hintLayout.setVisibility(View.VISIBLE);
                describeText.setText(getResources().getString(R.string.webhook));
                // falls through to show the tracker grid
            }
            default: {
                ximLayout.setVisibility(View.VISIBLE);
                setupTracGrid();
                break;
            }
        }
    }

    /**
     * Builds the M1 list. An M1Presenter owns the recycler view, the animation view and the
     * empty-list text, and pull-to-refresh drives it.
     */
    private void setupM1Layout() {
        // instantiate the recyclerview
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        View animationView = findViewById(R.id.animation_view);
        TextView noM1Text = findViewById(R.id.txt_no_m1);
        final M1Presenter m1Presenter = new M1Presenter(this, recyclerView, animationView, noM1Text);

        final SwipeRefreshLayout refreshLayout = findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a callback that arrives when no refresh is in progress.
                if (!refreshLayout.isRefreshing()) return;
                // Refresh is called with "0" and the spinner is cleared straight away. The spinner
                // does not wait for the presenter to finish loading.
                m1Presenter.refresh("0");
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Fills the scene list with the names from SceneMenu. The menu is also passed to the adapter
     * so each row can use it.
     */
    private void setupSceneLayout() {
        SceneMenu menu = new SceneMenu(this);

        ArrayList<String> list = menu.getScenes();

        SceneListAdapter adapter = new SceneListAdapter(this, list, menu);
        ListView listView = findViewById(R.id.scene_list);
        listView.setAdapter(adapter);
    }

    /**
     * Copies the main-grid items whose type is 2 into a new list for this grid, leaving the shared
     * adapter unchanged. If none match, a "no tracker" message is shown.
     */
    private void setupTracGrid() {
        // choose Tracmo
        List<TObject> list = new ArrayList<>();
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject t = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (t.type == 2) {
                list.add(t);
            }
        }

        if (list.size() == 0) {
            ((TextView) findViewById(R.id.txt_no_trac)).setText(String.format(getString(R.string.no_tracmo), getString(R.string.app_name)));
            findViewById(R.id.txt_no_trac).setVisibility(View.VISIBLE);
        }

        // assign adapter to gridView
        final DeviceListAdapter adapter = new DeviceListAdapter(this, list);
        CustomGridView toolbar = findViewById(R.id.GridView_toolbar);
        // The column count comes from an integer resource, so it can differ between resource
        // qualifiers.
        toolbar.setNumColumns(getResources().getInteger(R.integer.column_count));
        toolbar.setGravity(Gravity.CENTER);
        toolbar.setVerticalSpacing(10);
        toolbar.setAdapter(adapter);
        // Webhook mode opens WebHookActivity with only the item id. Every other mode goes through
        // openXimActivity, which also passes the mode.
        toolbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // intent to xim activity
                if (mode.equals("webhook-mode")) {
                    Intent intent = new Intent(ChooseTracActivity.this, WebHookActivity.class);
                    intent.putExtra("extra_id", adapter.getItem(position).id);
                    startActivity(intent);
                } else {
                    openXimActivity(position, adapter);
                }
                TracMoUtils.logDebug(TAG, Integer.toString(position));
            }
        });
    }

    /**
     * Clears the fields so the pending cloud callbacks see a null context and return without
     * touching views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mode = null;
        loadingDialog = null;
        cloud = null;
        context = null;
        connectButton = null;
        connectText = null;
        trackerLayout = null;
        hintLayout = null;
        spotImage = null;
    }

    /**
     * Runs when this activity is brought back with a new intent. It expects cloud to have been
     * created by checkConnection, and completes the connection through two chained cloud calls.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TracMoUtils.logInfo(TAG, "onNewIntent");
        // Replaces the stored intent, so later getIntent() calls return the new one instead of the
        // original.
        setIntent(intent);
        loadingDialog = UiUtils.showProgress(loadingDialog, context);
        cloud.authenticate(new CloudClient2.Callback2() {
            @Override
            public void onResult(Boolean result, String private_token) {
                if (context == null) {
                    return;
                }
                // Any non-null authenticate result, true or false, moves on to discovery. Only a
                // discovery result of true marks the mode connected. A null from either call only
                // hides the progress dialog.
                if (result != null) {
                    cloud.discovery(new CloudClient2.Callback2() {
                        @Override
                        public void onResult(Boolean result, String private_token) {
                            if (context == null) {
                                return;
                            }
                            UiUtils.dismissProgress(loadingDialog, context);
                            if (result != null && result) {
                                updateConnectionView(true);
                            }
                        }
                    });
                } else {
                    UiUtils.dismissProgress(loadingDialog, context);
                }
            }
        });
    }

    /**
     * Local modes are treated as enabled with no network or cloud call. Other modes need
     * connectivity first, then ask the cloud whether the mode is activated.
     */
    private void checkConnection() {
        if (mode.equals("silent-mode")
                || mode.equals("scene-mode")
                || mode.equals("M1-mode")
                || mode.equals("webhook-mode")) {
            updateConnectionView(true);
        } else {
            if (!TracMoUtils.isNetworkAvailable(context)) {
                UiUtils.showMessage(context, 0, R.string.caution_c_internal_error);
                return;
            }
            cloud = new CloudClient2(this, this, mode);
            loadingDialog = UiUtils.showProgress(loadingDialog, ChooseTracActivity.this);
            cloud.isActivated(new CloudClient2.Callback2() {
                @Override
                public void onResult(Boolean result, String private_token) {
                    TracMoUtils.logInfo(TAG, "xim isActivated: " + result);
                    if (context == null) {
                        return;
                    }
                    UiUtils.dismissProgress(loadingDialog, context);
                    // A null result means the query failed. The hint stays hidden and only a
                    // try-later message appears.
                    if (result == null) {
                        UiUtils.showMessage(context, 0, R.string.caution_c_try_later);
                    } else {
                        if (!result) {
                            updateConnectionView(false);
                        } else {
                            updateConnectionView(true);
                        }
                        // display the layout
                        hintLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Sets spotImage's selected flag, which onButtonClick uses to choose between disable and
     * connect. It also sets the status and button labels for each mode. The tracker panel is
     * visible only while connected.
     */
    private void updateConnectionView(boolean isConnected) {
        if (isConnected) {
            spotImage.setSelected(true);
            if (mode.equals("silent-mode")
                    || mode.equals("M1-mode")
                    || mode.equals("webhook-mode")) {
                connectText.setText(R.string.enable);
                connectButton.setText(R.string.disable);
            } else if (mode.equals("scene-mode")) {
                connectText.setText(R.string.enable);
                connectButton.setText(R.string.scene_add_button);
            } else {
                connectText.setText(R.string.connected);
                connectButton.setText(R.string.disconnect);
            }
            trackerLayout.setVisibility(View.VISIBLE);
        } else {
            spotImage.setSelected(false);
            connectText.setText(R.string.disconnected);
            if (mode.equals("ifttt")) {
                connectButton.setText(R.string.open_ifttt);
            } else if (mode.equals("alexa-skill")) {
                connectButton.setText(R.string.open_alexa);
            } else {
                connectButton.setText(R.string.connect);
            }
            trackerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens XimActivity for the tapped tracker, passing the mode as "extra" and the tracker id as
     * "extra_id".
     */
    public void openXimActivity(int position, DeviceListAdapter adapter) {
        Intent intent = new Intent();
        intent.setClass(this, XimActivity.class);
        intent.putExtra("extra", mode);
        intent.putExtra("extra_id", adapter.getItem(position).id);
        startActivity(intent);
    }
}

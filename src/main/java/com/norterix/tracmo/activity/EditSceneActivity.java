/*
 * Lets the user name a scene and review the alert settings of the trackers shown for it. The
 * screen is refreshed on every resume: it rereads the intent extras, fills the name field, builds
 * the grid from the app-wide grid adapter, and rebuilds a JSON array of all the scene menu's
 * TracMos and custom devices with their stored alert flags. Tapping a grid item decodes that
 * tracker's alert flags into the shared boolean fields and shows them in a dialog. In rename mode
 * ("EDIT_SCENE_NAME") the flags come from the saved scene JSON and the grid is narrowed to the
 * scene's members. Save checks the name, then renames the scene or stores the JSON array, and
 * returns to ChooseTracActivity.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.constant.SceneModeVO;
import com.norterix.tracmo.constant.SceneUtils;
import com.norterix.tracmo.ui.CustomGridView;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.adapter.DeviceListAdapter;
import com.norterix.tracmo.ui.scene.SceneMenu;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSceneActivity extends LocaleBaseActivity {

    private static final String TAG = EditSceneActivity.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy; it supplies the trackers, the custom
     * devices and the existing scene names.
     */
    private SceneMenu sceneManager;
    /**
     * Rebuilt on each resume by buildSceneTrackers; save refuses to run while it is null, and it
     * is the payload stored for a new scene.
     */
    private JSONArray sceneTrackers;
    private List<TObject> sceneItems;
    private DeviceListAdapter sceneAdapter;
    private String sceneName;
    /**
     * When it equals "EDIT_SCENE_NAME" the screen is in rename mode; onPause clears it and
     * onResume reads it again.
     */
    private String sceneExtra;

    /**
     * Reset and filled with the scene's tracker IDs each time parseSceneTrackers runs with
     * rangeAlert false.
     */
    private ArrayList<String> trackerIds;
    /**
     * Written by parseAlertFlags and read by showAlertSummary, so each summary reflects the last
     * flags decoded.
     */
    private boolean outRangeAlertFirst, outRangeAlertSecond, inRangeAlertFirst, inRangeAlertSecond,
            doNotMoveAlertFirst, doNotMoveAlertSecond;

    /**
     * The index keeps counting across both loops, so custom devices are numbered after the
     * TracMos; two TracMos and one custom device get indices 0, 1 and 2. Custom device entries
     * have no sceneTrackerMode, take their ID from type and their MAC from extra.
     */
    private void buildSceneTrackers() {
        sceneTrackers = new JSONArray();
        int index = 0;
        for (TracMo tracmo : sceneManager.getTracMos()) {
            Log.i(TAG, sceneManager.getTracMos().toString());
            JSONObject sceneTracker = new JSONObject();
            String mac = tracmo.getBdAddress();
            String mm = tracmo.getMajor_minor();
            int alertStatus = TracMoApp.getInstance().dataStore.getAlert(tracmo.getMajor_minor());
            int repeatTimes = TracMoApp.getInstance().dataStore.getRepeatAlert(tracmo.getMajor_minor());

            try {
                sceneTracker.put("sceneTracker", index);
                sceneTracker.put("sceneTrackerID", mm);
                sceneTracker.put("sceneTrackerMode", G3UtilsKt.findDeviceMode(mm));
                sceneTracker.put("sceneTrackerMac", mac);
                sceneTracker.put("sceneTrackerAlertStatus", alertStatus);
                sceneTracker.put("sceneTrackerRepeatTimes", repeatTimes);
            } catch (JSONException e) {
                TracMoUtils.logDebug(TAG, e.toString());
            } finally {
                // Appending in finally keeps one entry per device even if a put failed, leaving
                // that entry partly filled.
                sceneTrackers.put(sceneTracker);
            }
            index++;
        }

        for (ConfigEntry device : sceneManager.getCustomDevices()) {
            JSONObject sceneTracker = new JSONObject();
            String mac = device.extra;
            String mm = device.type;
            int alertStatus = TracMoApp.getInstance().dataStore.getAlert(mm);
            int repeatTimes = TracMoApp.getInstance().dataStore.getRepeatAlert(mm);

            try {
                sceneTracker.put("sceneTracker", index);
                sceneTracker.put("sceneTrackerID", mm);
                sceneTracker.put("sceneTrackerMac", mac);
                sceneTracker.put("sceneTrackerAlertStatus", alertStatus);
                sceneTracker.put("sceneTrackerRepeatTimes", repeatTimes);
            } catch (JSONException e) {
                TracMoUtils.logDebug(TAG, e.toString());
            } finally {
                sceneTrackers.put(sceneTracker);
            }
            index++;
        }
    }

    /**
     * Only grid items of type 2 or 4 are offered. The empty-list message is checked before
     * filtering, so in rename mode a list that filtering empties shows no message.
     */
    private void setupSceneGrid() {

        sceneItems = new ArrayList<>();
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject item = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (item.type == 2 || item.type == 4) {
                sceneItems.add(item);
            }
        }

        if (sceneItems.size() == 0) {
            ((TextView) findViewById(R.id.txt_no_trac)).setText(String.format(getString(R.string.no_tracmo), getString(R.string.app_name)));
            findViewById(R.id.txt_no_trac).setVisibility(View.VISIBLE);
        }

        // Must run after onResume has read sceneExtra and sceneName, since the filter depends on
        // both.
        sceneItems = filterSceneItems(sceneItems);

        sceneAdapter = new DeviceListAdapter(this, sceneItems);
        CustomGridView grid = findViewById(R.id.scene_grid_view);
        grid.setNumColumns(getResources().getInteger(R.integer.column_count));
        grid.setGravity(Gravity.CENTER);
        grid.setVerticalSpacing(10);
        grid.setAdapter(sceneAdapter);

        // set listener for when user clicks on an item in the grid.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The returned value is matched against sceneTrackerID in rename mode and against
                // item ids otherwise.
                String trackerId = sceneAdapter.getDeviceName(position);
                // In rename mode the flags shown are those saved with the scene, not the current
                // stored values.
                if (sceneExtra != null && sceneExtra.equals("EDIT_SCENE_NAME")) {

                    // Parse the JSON content within the selected scene.
                    String jsonString = TracMoApp.getInstance().dataStore.detailStore.querySceneJson(sceneName);

                    parseSceneTrackers(jsonString, true, trackerId);
                } else {
                    selectTracker(sceneItems, trackerId);
                }
                TracMoUtils.logDebug(TAG, Integer.toString(position));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleBaseActivity.localizedContext(newBase));
    }

    /**
     * The clear button empties the EditText in its own parent layout; the save button validates
     * and saves.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear:
                RelativeLayout parent = (RelativeLayout) view.getParent();
                EditText name = parent.findViewById(R.id.edittxt);
                name.setText("");
                break;
            case R.id.btn_save:
                String text = ((EditText) findViewById(R.id.edittxt)).getText().toString();
                // An empty name shows the blank-field caution; a null tracker array shows the
                // no-TracMo text.
                if (text.isEmpty() || sceneTrackers == null) {
                    String caution = text.isEmpty() ? getApplicationContext().getString(R.string.caution_c_blank_field) : getApplicationContext().getString(R.string.no_tracmo);
                    showMessage(caution);
                    return;
                }

                // A name that matches an existing scene is rejected unless it is the scene being
                // renamed; break only leaves the loop and the save continues.
                if (!sceneManager.getScenes().isEmpty()) {
                    ArrayList<String> scenes = sceneManager.getScenes();
                    for (int i = 0; i < scenes.size(); i++) {
                        if (scenes.get(i).equals(text)) {
                            if (sceneName != null && sceneName.equals(text)) {
                                break;
                            }
                            TracMoUtils.logDebug(TAG, sceneName + "__" + text);
                            showMessage(getString(R.string.caution_c_repeat_name));
                            return;
                        }
                    }
                }

                // Renaming changes only the stored name; the rebuilt sceneTrackers array is not
                // written in this mode.
                if (sceneExtra != null && sceneExtra.equals("EDIT_SCENE_NAME")) {
                    TracMoApp.getInstance().dataStore.detailStore.updateSceneName(sceneName, text);
                } else {
                    sceneManager.saveScenes(text, sceneTrackers);
                }

                Intent intent = new Intent(this, ChooseTracActivity.class);
                intent.putExtra("extra", "scene-mode");
                // CLEAR_TOP brings back an existing ChooseTracActivity and removes the activities
                // above it, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView appliedText = findViewById(R.id.applied_text);
        appliedText.setText(String.format(getString(R.string.scene_edit_applied), getString(R.string.app_name)));

        // setupSceneGrid reads the grid adapter in onResume, so the screen closes at once when it
        // is null.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }

        sceneManager = new SceneMenu(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sceneTrackers != null && sceneTrackers.length() > 0) {
            sceneTrackers = null;
        }
        sceneManager = null;
        if (sceneItems != null) {
            sceneItems.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The adapter and extras are dropped here and rebuilt by onResume.
        sceneAdapter.clear();
        sceneExtra = null;
        sceneName = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are read again on every resume, so rename mode and the original name persist.
        sceneName = getIntent().getStringExtra("SCENE");
        sceneExtra = getIntent().getStringExtra("SCENE_EXTRA");

        EditText name = findViewById(R.id.edittxt);
        // The name is filled only when the field is empty, so text typed before a pause is kept.
        if (name.getText().length() == 0) {
            String scene = sceneName == null ? generateSceneName(sceneManager.getScenes()) : sceneName;
            name.setText(scene);
        }
        name.setSelection(name.getText().length());

        TracManager.getInstance();

        // Grid setup comes after the extras are read, because filtering and clicks depend on
        // rename mode.
        setupSceneGrid();
        buildSceneTrackers();
    }

    /**
     * Worked example: 101001 gives out-of-range first on, out-of-range second off, in-range first
     * off, in-range second on, do-not-move first off and do-not-move second on. A digit other than
     * 1, such as 2, reads as off.
     */
    private void parseAlertFlags(int flags) {
        // Each decimal digit of the flags is a 0/1 switch, from right to left:
        // digits 1-2 out of range, digits 3-4 in range, digits 5-6 do not move.
        outRangeAlertFirst = flags % 10 == 1;
        outRangeAlertSecond = flags % 100 / 10 == 1;
        inRangeAlertFirst = flags % 1000 / 100 == 1;
        inRangeAlertSecond = flags % 10000 / 1000 == 1;
        doNotMoveAlertFirst = flags % 100000 / 10000 == 1;
        doNotMoveAlertSecond = flags % 1000000 / 100000 == 1;
    }

    /**
     * Category 2 adds a do-not-move line; any other value shows only in-range and out-of-range.
     * Each line reads on if either of its two switches is set. The dialog cannot be cancelled, so
     * it closes only through OK.
     */
    private void showAlertSummary(int category) {
        String notMoveText = "";

        if (category == 2) {
            notMoveText = getString(R.string.do_not_move) + ": " + ((doNotMoveAlertSecond || doNotMoveAlertFirst) ? getString(R.string.scene_dialog_on) : getString(R.string.scene_dialog_off)) + "\n";
        }
        String content = notMoveText + getString(R.string.in_range) + ": " + ((inRangeAlertSecond || inRangeAlertFirst) ? getString(R.string.scene_dialog_on) : getString(R.string.scene_dialog_off)) + "\n"
                + getString(R.string.out_range) + ": " + ((outRangeAlertSecond || outRangeAlertFirst) ? getString(R.string.scene_dialog_on) : getString(R.string.scene_dialog_off));
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.scene_dialog_title);
        dialog.setMessage(content);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dismissDialog) {
                dismissDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Counts existing names starting with the default text and adds one, so two such names plus
     * one other give the default text followed by 3.
     */
    private String generateSceneName(ArrayList<String> scene) {
        int index;
        if (scene.isEmpty()) {
            return getString(R.string.scene_edit_default) + "1";
        }
        index = 1;
        for (int i = 0; i < scene.size(); i++) {
            if (scene.get(i).startsWith(getString(R.string.scene_edit_default))) {
                index++;
            }
        }
        return getString(R.string.scene_edit_default) + index;
    }

    /**
     * Outside rename mode the list is returned unchanged. In rename mode the call also fills
     * trackerIds, keeps every non-type-2 item, and keeps a type-2 item only when a scene entry has
     * its ID and a mode equal to findDeviceMode of that ID.
     */
    private List<TObject> filterSceneItems(List<TObject> items) {

        if (sceneExtra != null && sceneExtra.equals("EDIT_SCENE_NAME")) {

            // Parse the JSON content within the selected scene.
            String jsonString = TracMoApp.getInstance().dataStore.detailStore.querySceneJson(sceneName);

            parseSceneTrackers(jsonString, false, null);

            List<SceneModeVO> list = SceneUtils.parseSceneList(sceneName);
            Log.i(TAG, list.toString());
            Log.i(TAG, items.toString());

            List<TObject> items_filtered = new ArrayList<>();

            for (TObject item : items) {
                if (item.type == 2) {
                    // if tracker is already in the selected scene, don't remove
                    for (SceneModeVO mode : list) {
                        if (mode.getSceneTrackerID().equals(item.id) && mode.getSceneTrackerMode().equals(G3UtilsKt.findDeviceMode(item.id))){
                            items_filtered.add(item);
                        }
                    }
                } else {
                    // all other items are always kept
                    items_filtered.add(item);
                }
            }

            items = items_filtered;
        }

        return items;
    }

    /**
     * If several items share the ID the last one wins; if none matches, only a debug log is
     * written and no dialog appears.
     */
    private void selectTracker(List<TObject> items, String trackerId) {
        TObject selectedItem = null;
        for (TObject item : items) {
            if (item.id.equals(trackerId)) {
                selectedItem = item;
            }
        }

        if (selectedItem == null) {
            TracMoUtils.logDebug(TAG, "Object not found.");
            return;
        }
        // The item type doubles as the summary category, so type 2 shows the do-not-move line and
        // type 4 does not.
        applyRangeAlert(selectedItem.id, selectedItem.type);
    }

    /**
     * Two modes: with rangeAlert false it only collects tracker IDs; with true it shows the
     * summary for the entry whose ID equals trackerId. A missing key throws JSONException, which
     * stops the loop and is logged.
     */
    private void parseSceneTrackers(String jsonString, boolean rangeAlert, String trackerId) {
        try {
            trackerIds = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonString);
            TracMoUtils.logDebug(TAG, jsonArray.toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                String tracker = json.getString("sceneTrackerID");
                // getString converts the numeric values written by buildSceneTrackers to text,
                // which is why the flags go through Integer.parseInt.
                String alertStatus = json.getString("sceneTrackerAlertStatus");
                String repeatTimes = json.getString("sceneTrackerRepeatTimes");

                if (!rangeAlert) {
                    trackerIds.add(tracker);
                } else {
                    if (tracker.equals(trackerId)) {
                        parseAlertFlags(Integer.parseInt(alertStatus));
                        // IDs containing a hyphen are given category 4, so they get no do-not-move
                        // line.
                        showAlertSummary(trackerId.contains("-") ? 4 : 2);
                    }
                }
                TracMoUtils.logDebug(TAG, tracker + "_" + alertStatus + "_" + repeatTimes);
            }
        } catch (JSONException e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    private void applyRangeAlert(String trackerId, int type) {
        // fetch the stored alert flags of the tracker
        int alertFlags = TracMoApp.getInstance().dataStore.getAlert(trackerId);
        parseAlertFlags(alertFlags);
        showAlertSummary(type);
    }

    /**
     * Shows a plain message dialog that only OK closes.
     */
    private void showMessage(String msg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}

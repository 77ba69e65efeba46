/*
 * Option sheet for a user-defined scene, offering apply, rename and delete. selectOption records
 * which scene the sheet was opened for, and onOptionSelected acts on that scene's name. Applying
 * reads the scene's stored JSON and writes each listed tracker's or custom device's alert and
 * repeat values through updateAlerts. Renaming hands off to EditSceneActivity, and deleting
 * removes the scene and restarts the current activity.
 */
package com.norterix.tracmo.ui.scene;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.EditSceneActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.SceneUtils;
import com.norterix.tracmo.util.TracMoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options for a custom scene: apply, edit name and delete
 */
public class SceneCustomMenu extends SceneMenu {

    private String logTag = SceneCustomMenu.class.getSimpleName();
    
    /**
     * Index into scenes of the scene this sheet was opened for; showMenu sets it through
     * selectOption before the sheet appears.
     */
    private int position;


    public SceneCustomMenu(AppCompatActivity context) {
        super(context);

    }

    private void applySceneJson(String scene) {
        // Each array entry names a tracker ID, a mode, an alert status and a repeat count, all
        // read as strings except the mode.
        String jsonArray = storage.querySceneJson(scene);
        try {
            JSONArray array=new JSONArray(jsonArray);
            TracMoUtils.logDebug(logTag,array.toString());
            // The try block wraps the whole loop, so a JSONException in any entry skips that entry
            // and every later one, while earlier entries stay applied; Integer.valueOf on a
            // non-numeric value throws NumberFormatException, which is not caught here.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String trackerId = object.getString("sceneTrackerID");
                String editAlert = object.getString("sceneTrackerAlertStatus");
                String alertRepeatValue = object.getString("sceneTrackerRepeatTimes");

                for (int j = 0; j < getTracMos().size(); j++) {
                    if (trackerId.equals(getTracMos().get(j).getMajor_minor())) {
                        TracMoUtils.logDebug(logTag, trackerId + "_" + editAlert + "_" + alertRepeatValue);
                        int type_id = object.getInt("sceneTrackerMode");
                        // The stored values are written only when SceneUtils accepts the entry's
                        // mode for this tracker ID, but the scene report below is sent for every
                        // ID match, including skipped ones.
                        if(SceneUtils.matchesIdValue(trackerId,type_id)){
                            updateAlerts(trackerId, Integer.valueOf(editAlert), Integer.valueOf(alertRepeatValue));

                        }
                        ReportManager.reportScene("custom");

                    }

                }
                // Custom devices are matched by their type field and updated without the mode
                // check.
                for (int j = 0; j < getCustomDevices().size(); j++) {

                    if (trackerId.equals(getCustomDevices().get(j).type)) {
                        TracMoUtils.logDebug(logTag, trackerId + "_" + editAlert + "_" + alertRepeatValue);
                        updateAlerts(trackerId, Integer.valueOf(editAlert), Integer.valueOf(alertRepeatValue));
                        ReportManager.reportScene("custom");

                    }
                }
            }

        } catch (JSONException e) {
            TracMoUtils.logError(logTag,e.toString());
        }

    }

    @Override
    public void onOptionSelected(int which) {
        // Read before the switch so all three options act on the same scene name.
        String selected = scenes.get(position);

        switch (which) {
            case 0://apply
            {

                TracMoUtils.logDebug(logTag, "BSDialog apply on" + selected);
                SharedPreferences sharedPreferences = activity.getSharedPreferences("", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("com/norterix/tracmo/ui/scene", "SCENE_CUSTOM").apply();

                // Runs before the navigation so the stored alerts are already updated when
                // MainActivity starts.
                applySceneJson(selected);
                Intent backHome = new Intent(this.activity, MainActivity.class);
                backHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(backHome);
                dismissSheet();

            }


            break;
            case 1://edit
            {
                TracMoUtils.logDebug(logTag, "BSDialog edit scene name" + selected);
                Intent goSecondActivity = new Intent(activity, EditSceneActivity.class);

                // Pass the scene name and edit mode to the edit activity.
                goSecondActivity.putExtra("SCENE", selected);
                // editSceneNameKey from SceneMenu tells the edit activity it is renaming this
                // scene.
                goSecondActivity.putExtra("SCENE_EXTRA", editSceneNameKey);

                activity.startActivity(goSecondActivity);
                dismissSheet();

            }


            break;
            case 2://delete
            {
                TracMoUtils.logDebug(logTag, "BSDialog delete" + selected);
                // Deletion needs both the index and the name; on success the activity restarts
                // with its own intent so its list is reloaded from storage, and on failure the
                // sheet just closes.
                if (storage.deleteScene(position, selected)) {
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
                dismissSheet();

            }


            break;

        }
    }

    @Override
    public void selectOption(int pos) {
        this.position = pos;
    }

    @Override
    public String[] getOptions() {
        String[] options = new String[3];
        options[0] = activity.getString(R.string.scene_drawer_apply);
        options[1] = activity.getString(R.string.scene_drawer_edit_scene);
        options[2] = activity.getString(R.string.scene_drawer_delete_scene);
        return options;
    }
}

/*
 * Base class for scene option sheets: it loads the saved scene names and shows an
 * ActionSheetDialog whose labels and tap handling come from a subclass. showMenu calls
 * selectOption first, then getOptions to build the list, and then onOptionSelected for each tap.
 * Subclasses override all three hooks, because the base versions do nothing or return null. It
 * also offers shared helpers that read trackers and custom devices from the app data store and
 * write a device's alert settings.
 */
package com.norterix.tracmo.ui.scene;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.constant.AdvSettingManager;
import com.norterix.tracmo.constant.LegacyAdvSetting;
import com.norterix.tracmo.database.SceneSQLite;
import com.norterix.tracmo.ui.ActionSheetDialog;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class SceneMenu {

    private String logTag = SceneMenu.class.getSimpleName();
    // scene key
    public final String editSceneNameKey = "EDIT_SCENE_NAME";

    protected AppCompatActivity activity;
    protected ArrayList<String> scenes;
    /**
     * Taken from the app singleton when the menu is constructed.
     */
    protected SceneSQLite storage = TracMoApp.getInstance().dataStore.detailStore;

    /**
     * Created anew on each showMenu; the null check in dismissSheet covers calls made before any
     * sheet exists.
     */
    private ActionSheetDialog sheet;

    public SceneMenu(AppCompatActivity context) {
        this.activity = context;
        loadScenes();
    }

    private void showSheet() {
        sheet.show(activity.getSupportFragmentManager(), sheet.getTag());
    }

    /**
     * load saved scene names from database, inserting the default scenes if none are found
     */
    private void loadScenes() {
        // A null result means nothing is stored yet, so the default scenes are inserted and the
        // query is repeated. The first two slots are then overwritten with localized names, which
        // needs at least two entries, otherwise set throws IndexOutOfBoundsException.
        scenes = storage.querySceneNames();
        if (scenes == null) {
            storage.insertDefaultScenes();
            scenes = storage.querySceneNames();
            TracMoUtils.logWarning(logTag,scenes.size()+"");
        }
        if (scenes != null) {
            scenes.set(0, activity.getString(R.string.scene_turn_off));
            scenes.set(1, activity.getString(R.string.scene_turn_on));
        }

    }

    public ArrayList<String> getScenes() {
        return scenes;
    }
    
    /* get custom config entries from the data store */
    public ArrayList<ConfigEntry> getCustomDevices() {
        // Fills a new list on each call, so a loop that calls getCustomDevices().get(i) queries
        // the store again on every step.
        ArrayList<ConfigEntry> customDevices = new ArrayList<>();
        TracMoApp.getInstance().dataStore.queryM1s(customDevices);
        return customDevices;
    }

    /* get all TracMo s from singleton class */
    public ArrayList<TracMo> getTracMos() {
        ArrayList<TracMo> tracMos = new ArrayList<>();
        TracMoApp.getInstance().dataStore.queryAllTracmos(tracMos);
        return tracMos;
    }


    /* scene json array saved in database */
    public void saveScenes(String name, JSONArray array) {
        storage.insertScene(name, array);
    }


    public void updateAlerts(String trackerId, int editAlert, int alertRepeatValue) {
        // The type id is 2 unless the tracker ID contains "@", in which case it is 4; for example
        // "x@y" gives 4. The alert and repeat values are written first and then read back, so the
        // pushed LegacyAdvSetting reflects what was actually stored.
        int typeId = 2;
        if (trackerId.contains("@")) {
            typeId = 4;
        }
        TracMoApp.getInstance().dataStore.updateAlert(trackerId, editAlert, typeId);
        TracMoApp.getInstance().dataStore.updateRepeatAlert(trackerId, alertRepeatValue, typeId);
        LegacyAdvSetting advSetting = new LegacyAdvSetting(
                TracMoApp.getInstance().dataStore.getAlert(trackerId),
                TracMoApp.getInstance().dataStore.getRepeatAlert(trackerId));
        AdvSettingManager.updateSingleDeviceAdvSetting(this.activity, trackerId, advSetting);

    }

    /**
     * called from click edit button, shows the option sheet for the scene at the given position
     *
     * @param pos position of the scene in the list
     */
    public void showMenu(int pos) {

        // Must run before getOptions and before any tap, because subclasses use it to fix which
        // scene, or which on/off choice, the options act on.
        selectOption(pos);

        ArrayAdapter<String> options = new ArrayAdapter<>(activity, R.layout.item_list_bs_dialog, R.id.txt_item, getOptions());


        sheet = new ActionSheetDialog();
        // Back presses and outside taps do not close the sheet; it closes through the cancel
        // listener or through dismissSheet called by a subclass.
        sheet.setCancelable(false);
        sheet.setItems(options, new ActionSheetDialog.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                onOptionSelected(which);
            }
        });
        sheet.setCancelListener(new ActionSheetDialog.CancelListener() {
            @Override
            public void onCancel(ActionSheetDialog dialog) {
                dismissSheet();
                TracMoUtils.logDebug(logTag,"Dismiss");
            }
        });
        showSheet();

    }

    protected void dismissSheet() {
        if (sheet != null)
            sheet.dismiss();
    }

    public String[] getOptions() {
        return null;

    }

    public void selectOption(int position){

    }

    public void onOptionSelected(int which) {
    }
}

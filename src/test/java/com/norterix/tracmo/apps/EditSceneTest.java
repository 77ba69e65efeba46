/*
 * Drives the scene editor under Robolectric. One test adds a scene from the scenes screen, checks
 * what the scene store keeps for it, and renames it twice, the second time across a pause and
 * resume. The other test gives the editor a name already in use and then a blank one, and reads
 * each refusal from the dialog. Both use the Apps helpers for sign-in and screens, and read
 * results through detailStore's querySceneNames and querySceneJson. Robolectric does not launch
 * started activities itself, so each captured intent is popped with getNextStartedActivity and
 * built by hand.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.EditSceneActivity;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.database.SceneSQLite;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditSceneTest {

    @Test
    public void aSceneIsCreatedWithTheTrackersSettingsAndRenamed() throws Exception {
        String email = Apps.signIn();
        // Adds tracker 00010042 to the signed-in account; the scene saved below must record this
        // tracker as its only entry.
        Apps.addTag(email, "00010042", null);
        // the service runs before the main screen's sync, as the app starts it (the sync registers the tracker with it)
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        Apps.mainScreen();
        // Polls until findMainInfo knows the tracker, so the editor has a tracker to put in the
        // scene.
        Apps.until("the tracker is synced", () -> G3UtilsKt.findMainInfo("00010042") != null);
        SceneSQLite scenes = TracMoApp.getInstance().dataStore.detailStore;

        // "Add scene" on the scenes screen opens the editor with the next free default name.
        ChooseTracActivity choose = Apps.sceneScreen();
        choose.findViewById(R.id.btn_connect).performClick();
        // Pops the intent that the add click started; setup() then runs create, start and resume
        // on it.
        Intent add = shadowOf(choose).getNextStartedActivity();
        EditSceneActivity edit = Robolectric.buildActivity(EditSceneActivity.class, add).setup().get();
        // The store already holds "Turn off" and "Turn on", so the first added scene is numbered
        // 1.
        assertEquals("Scene 1", ((EditText) edit.findViewById(R.id.edittxt)).getText().toString());
        edit.findViewById(R.id.btn_save).performClick();
        // Saving leaves the editor by starting ChooseTracActivity. That intent is not popped here,
        // which is why the queue is cleared later.
        assertEquals(ChooseTracActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The two built-in scenes stay first and the new scene is appended third.
        assertEquals(List.of("Turn off", "Turn on", "Scene 1"), scenes.querySceneNames());
        // The scene is stored as JSON array text with one object per tracker: one tracker here, so
        // length 1, holding its id and the alert value the store currently has for it.
        JSONArray saved = new JSONArray(scenes.querySceneJson("Scene 1"));
        assertEquals(1, saved.length());
        assertEquals("00010042", saved.getJSONObject(0).getString("sceneTrackerID"));
        assertEquals(TracMoApp.getInstance().dataStore.getAlert("00010042"), saved.getJSONObject(0).getInt("sceneTrackerAlertStatus"));

        // The scene's edit option opens the editor on its name; the new name keeps the settings.
        choose = Apps.sceneScreen();
        ListView list = choose.findViewById(R.id.scene_list);
        // Three rows are the two built-in scenes plus Scene 1, so position 2 is the new scene.
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).findViewById(R.id.img_edit).performClick();
        // Sheet item 1 is the option that opens the editor on the scene's name.
        Apps.pickSheetItem(1);
        Intent rename = shadowOf(choose).getNextStartedActivity();
        edit = Robolectric.buildActivity(EditSceneActivity.class, rename).setup().get();
        EditText name = edit.findViewById(R.id.edittxt);
        assertEquals("Scene 1", name.getText().toString());
        name.setText("Evening");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(List.of("Turn off", "Turn on", "Evening"), scenes.querySceneNames());
        // Comparing the whole JSON text shows the rename carries the settings over unchanged.
        assertEquals(saved.toString(), scenes.querySceneJson("Evening"));

        // A new name typed before the screen is left and returned to still renames the scene.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        choose = Apps.sceneScreen();
        list = choose.findViewById(R.id.scene_list);
        list.getAdapter().getView(2, null, list).findViewById(R.id.img_edit).performClick();
        Apps.pickSheetItem(1);
        ActivityController<EditSceneActivity> renaming = Robolectric.buildActivity(EditSceneActivity.class, shadowOf(choose).getNextStartedActivity()).setup();
        ((EditText) renaming.get().findViewById(R.id.edittxt)).setText("Late walk");
        // The text typed before pause must still be what save uses after resume.
        renaming.pause().resume();
        renaming.get().findViewById(R.id.btn_save).performClick();
        assertEquals(List.of("Turn off", "Turn on", "Late walk"), scenes.querySceneNames());
    }

    @Test
    public void aSceneNameInUseOrBlankIsRefused() throws Exception {
        Apps.signIn();
        Apps.mainScreen();
        ChooseTracActivity choose = Apps.sceneScreen();
        // A bare intent with no extras opens the editor as for a new scene.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class);
        EditSceneActivity edit = Robolectric.buildActivity(EditSceneActivity.class, add).setup().get();
        EditText name = edit.findViewById(R.id.edittxt);

        // Uses the resource text of the built-in Turn on scene, a name querySceneNames already
        // lists.
        name.setText(edit.getString(R.string.scene_turn_on));
        edit.findViewById(R.id.btn_save).performClick();
        // message() reads the latest dialog, so each check sees the dialog raised by the click
        // just before it.
        assertEquals(edit.getString(R.string.caution_c_repeat_name), message());
        name.setText("");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(edit.getString(R.string.caution_c_blank_field), message());

        // Neither refused save starts an activity, and the store still holds only the two built-in
        // scenes.
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals(List.of("Turn off", "Turn on"), TracMoApp.getInstance().dataStore.detailStore.querySceneNames());
    }

    /**
     * Reads tvContent of the most recently shown dialog; if no dialog was shown, getLatestDialog
     * gives null and this throws.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
    }
}

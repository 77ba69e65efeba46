package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.EditSceneActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.constant.AdvSettingManager;
import com.norterix.tracmo.constant.LegacyAdvSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    private static final String ID = "00010045";

    @Test
    public void allOnAllOffAndASavedSceneAreAppliedToTheTrackers() throws Exception {
        String email = Apps.signIn();
        StandInTracker tracker = Apps.connectedTag(email, ID);

        // All on: the scene commands go to the tracker, the alerts are stored and synced.
        apply(1, 0);
        Apps.until("the tracker's scene is on", () -> tracker.isSceneOn() && adv(8111111).equals(advSettings()));
        assertEquals(8111111, TracMoApp.getInstance().dataStore.getAlert(ID));

        // That state saved as a scene.
        ChooseTracActivity choose = Apps.sceneScreen();
        choose.findViewById(R.id.btn_connect).performClick();
        EditSceneActivity edit = Robolectric.buildActivity(EditSceneActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.btn_save).performClick();

        // All off.
        apply(0, 0);
        Apps.until("the tracker's scene is off", () -> !tracker.isSceneOn() && adv(0).equals(advSettings()));
        assertEquals(0, TracMoApp.getInstance().dataStore.getAlert(ID));

        // The saved scene brings the stored alerts back.
        apply(2, 0);
        Apps.until("the saved scene's settings are synced", () -> adv(8111111).equals(advSettings()));
        assertEquals(8111111, TracMoApp.getInstance().dataStore.getAlert(ID));
    }

    /** The scene list's edit button on the row, then the sheet's option; the app goes back to the main screen. */
    private static void apply(int row, int option) {
        ChooseTracActivity choose = Apps.sceneScreen();
        ListView list = choose.findViewById(R.id.scene_list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.img_edit).performClick();
        Apps.pickSheetItem(option);
        Intent home = shadowOf(choose).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The alert settings as the cloud keeps them (4 hex bytes). */
    private static String adv(int alert) {
        return AdvSettingManager.legacyToTracMoAdvSetting(new LegacyAdvSetting(alert, 0)).getAlertInfo().toUpperCase();
    }

    private static String advSettings() {
        JsonObject d = StandInCloud.get().devices().get(ID);
        return d != null && d.has("sync_config") ? d.getAsJsonObject("sync_config").get("adv_settings").getAsString() : null;
    }
}

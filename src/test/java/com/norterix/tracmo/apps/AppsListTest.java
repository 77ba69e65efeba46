/*
 * Checks AppActivity, the list of six apps, against the main screen's grid. The main screen stays
 * alive as an ActivityController so that intents can be delivered to it with newIntent. A row's
 * button reads Add until MainSequenceStore has that app's key, and Open after that. Pressing Add
 * starts MainActivity with the app's extra instead of changing the grid itself. The test delivers
 * that intent to the live main screen and waits for the key to be stored. It then rebuilds the
 * list, because a list built earlier still shows the old state. Open starts the app's own screen:
 * ChooseTracActivity for the scenes, MapViewActivity for the map.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.AppActivity;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapViewActivity;
import com.norterix.tracmo.constant.MainSequenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {

    @Test
    public void anAppNotOnTheMainScreenIsAddedThereAndThenOpened() throws Exception {
        Apps.signIn();
        // The main screen must exist first, because it builds the grid that the apps list reads.
        ActivityController<MainActivity> main = Apps.mainScreen();

        AppActivity apps = Robolectric.buildActivity(AppActivity.class).setup().get();
        ListView list = apps.findViewById(R.id.list1);
        assertEquals(6, list.getAdapter().getCount());
        // Row 0 is the map view (on the grid by default), row 1 the scenes (not yet there).
        assertEquals(apps.getString(R.string.open), button(list, 0).getText().toString());
        TextView scenes = button(list, 1);
        assertEquals(apps.getString(R.string.add), scenes.getText().toString());

        scenes.performClick();
        Intent add = shadowOf(apps).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("scene-mode", add.getStringExtra("extra"));
        // The Add intent only reaches the grid once it is delivered to the running main screen.
        main.newIntent(add);
        // The key is stored asynchronously, so it is polled for before the list is rebuilt.
        Apps.until("the grid keeps the scenes tile", () -> MainSequenceStore.hasKey("scene-mode", main.get()));

        apps = Robolectric.buildActivity(AppActivity.class).setup().get();
        list = apps.findViewById(R.id.list1);
        TextView open = button(list, 1);
        assertEquals(apps.getString(R.string.open), open.getText().toString());
        open.performClick();
        Intent scene = shadowOf(apps).getNextStartedActivity();
        assertEquals(ChooseTracActivity.class.getName(), scene.getComponent().getClassName());
        assertEquals("scene-mode", scene.getStringExtra("extra"));

        button(list, 0).performClick();
        assertEquals(MapViewActivity.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppsListOpensWithAWebhookTileOnTheMainScreen() throws Exception {
        Apps.signIn();
        ActivityController<MainActivity> main = Apps.mainScreen();
        // Adding the webhook tile through the same intent path must not change the row count or
        // the map row's Open state.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("extra", "webhook-mode"));
        Apps.until("the grid keeps the webhook tile", () -> MainSequenceStore.hasKey("webhook-mode", main.get()));

        AppActivity apps = Robolectric.buildActivity(AppActivity.class).setup().get();
        ListView list = apps.findViewById(R.id.list1);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(apps.getString(R.string.open), button(list, 0).getText().toString());
    }

    /**
     * Asks the adapter for row views with no view to reuse and takes each row's btn, so the label
     * reflects the adapter's current state.
     */
    private static TextView button(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.btn);
    }
}

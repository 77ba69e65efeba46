/*
 * Links the "hue" service for the signed-in email, gives its home one named light and one without
 * a name, and connects a tracker. From the service's tracker grid it opens XimActivity and runs a
 * discovery from the toolbar. It assigns turn on to the click for the listed light and checks what
 * queryXim stores. Pressing the tracker's button must then make the service record exactly one on
 * action for that light.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.XimActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.cloud.SmartHome;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class XimTest {

    @Test
    public void aLightActionChosenForTheClickIsSavedAndPerformedWhenTheTrackerIsClicked() throws Exception {
        String email = Apps.signIn();
        SmartHome home = StandInCloud.get().smartHome();
        // Linking first is what gives home(email, "hue") a "list" array to add the lights to.
        home.link(email, "hue");
        JsonObject lamp = new JsonObject();
        lamp.addProperty("device_id", "lamp-1");
        lamp.addProperty("device_name", "Desk lamp");
        home.home(email, "hue").getAsJsonArray("list").add(lamp);
        // a light listed without its name is left out, and the lamp's row still draws
        JsonObject nameless = new JsonObject();
        nameless.addProperty("device_id", "lamp-2");
        home.home(email, "hue").getAsJsonArray("list").add(nameless);
        StandInTracker tracker = Apps.connectedTag(email, "00010044");

        // The linked service's tracker grid opens the tracker's actions.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", "hue");
        ChooseTracActivity choose = Robolectric.buildActivity(ChooseTracActivity.class, open).setup().get();
        GridView grid = choose.findViewById(R.id.GridView_toolbar);
        // The grid is shown only once the screen sees the link, so it is polled.
        Apps.until("the service shows linked", () -> grid.isShown());
        grid.performItemClick(null, 0, 0);
        Intent actions = shadowOf(choose).getNextStartedActivity();
        assertEquals(XimActivity.class.getName(), actions.getComponent().getClassName());
        XimActivity xim = Robolectric.buildActivity(XimActivity.class, actions).setup().get();

        // Refresh runs a discovery at the service; its lights are listed.
        Toolbar toolbar = xim.findViewById(R.id.toolbar);
        // The first toolbar menu item is the refresh that runs discovery.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        ListView lights = xim.findViewById(R.id.list1);
        // One row only: the light without a device_name is not listed.
        Apps.until("the lamp is listed", () -> lights.getChildCount() == 1);
        assertEquals("Desk lamp", ((TextView) lights.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        // On click: turn the lamp on.
        ((CheckBox) xim.findViewById(R.id.check_button2)).performClick();
        // The click event was just chosen with check_button2; the row's edit icon opens the action
        // sheet for this light.
        lights.getChildAt(0).findViewById(R.id.img_edit).performClick();
        // Sheet item 0 is turn on, which the row then shows in its now visible state text.
        Apps.pickSheetItem(0);
        TextView state = lights.getChildAt(0).findViewById(R.id.txt_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(xim.getString(R.string.turn_on), state.getText().toString());
        // queryXim returns JSON array text of the chosen lights for the service, the tracker and
        // event 2.
        JSONArray saved = new JSONArray(TracMoApp.getInstance().dataStore.queryXim("hue", "00010044", 2));
        assertEquals("lamp-1", saved.getJSONObject(0).getString("device_id"));

        tracker.pressButton(1);
        Apps.until("the service is asked to act", () -> !home.actions().isEmpty());
        List<SmartHome.Action> done = home.actions();
        // Exactly one action is recorded, for lamp-1 only.
        assertEquals(1, done.size());
        assertEquals("lamp-1", done.get(0).deviceId());
        // onoff true in the action body is the turn-on request.
        assertEquals(true, done.get(0).action().get("onoff").getAsBoolean());
    }
}

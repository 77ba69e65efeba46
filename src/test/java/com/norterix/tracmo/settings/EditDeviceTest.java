package com.norterix.tracmo.settings;

import static com.norterix.tracmo.Grid.position;
import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.activity.ListActivity;
import com.norterix.tracmo.activity.ShareActivity;
import com.norterix.tracmo.maps.MapsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceTest {

    @Test
    public void renameCategoryAndSharedWithReachTheCloudAndTheMainScreen() throws Exception {
        String email = "edit@example.com";
        // Ann, with whom the device is shared, has given her account a full name
        StandInCloud.signIn("ann@example.com", "secret-1");
        AtomicReference<Boolean> named = new AtomicReference<>();
        // The full name is set while signed in as Ann; await returns the callback's ok flag once
        // it has been set.
        TracMoApp.getInstance().cloudService.changeUserFullName("Ann Lee", (ok, message) -> named.set(ok));
        assertTrue(StandInCloud.await(named));
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C01", "tracmo", "Keys", null);
        StandInCloud.get().devices().share("0A0B0C01", "ann@example.com", false);
        MainActivity main = mainScreen("0A0B0C01");

        // rename, saved on back
        EditActivity edit = editScreen("0A0B0C01");
        EditText name = edit.findViewById(R.id.edit_name);
        assertEquals("Keys", name.getText().toString());
        // The trailing space is dropped on save: "Car keys " is stored as "Car keys" in the cloud,
        // in the tile and in the store.
        name.setText("Car keys ");
        // Back is the save trigger here; isFinishing true shows the name was accepted.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        until("the cloud has the new name", () -> "Car keys".equals(cloudDevice("0A0B0C01").get("name").getAsString()));
        assertEquals("Car keys", tile("0A0B0C01").name);
        assertEquals("Car keys", TracMoApp.getInstance().dataStore.getTrackerName("0A0B0C01"));

        // category: ListActivity 1 offers the keys with the current one ticked, returns the key
        edit = editScreen("0A0B0C01");
        TextView category = edit.findViewById(R.id.tvName);
        // A device added without a category shows the "other" label.
        assertEquals(edit.getString(R.string.category_other), category.getText().toString());
        edit.findViewById(R.id.btn_1).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ListActivity.class.getName(), pick.getComponent().getClassName());
        // The current key goes to ListActivity in extra_string so that row can be ticked.
        assertEquals("other", pick.getStringExtra("extra_string"));
        ListActivity list = Robolectric.buildActivity(ListActivity.class, pick).setup().get();
        ListView rows = list.findViewById(R.id.list1);
        // Row 3 is the pet row, as the returned key "pet" confirms.
        rows.performItemClick(null, 3, 3);
        list.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("pet", shadowOf(list).getResultIntent().getStringExtra("extra"));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(edit.getString(R.string.category_pet), category.getText().toString());
        // The local column is checked without waiting, while the cloud copy needs until because it
        // arrives through the looper.
        assertEquals("pet", TracMoApp.getInstance().dataStore.getTrackerColumn(2, "0A0B0C01", "category"));
        until("the cloud has the category", () -> cloudDevice("0A0B0C01").has("category"));
        assertEquals("pet", cloudDevice("0A0B0C01").get("category").getAsString());

        // the device screen reads the device's detail, which names the invitee: her full name is the shared-with line
        ((AdapterView<?>) main.findViewById(R.id.dynamic_grid)).performItemClick(null, position("0A0B0C01"), position("0A0B0C01"));
        ActivityController<MapPathActivity> screen = Robolectric.buildActivity(MapPathActivity.class, shadowOf(main).getNextStartedActivity()).create();
        // mapReady runs between create and start, so the map callback has fired before the screen
        // starts and resumes.
        MapsSupport.mapReady(screen.get());
        screen.start().resume();
        // The share_name column is filled from the detail with the invitee's full name, not her
        // email.
        until("the detail is stored", () -> "Ann Lee".equals(TracMoApp.getInstance().dataStore.getTrackerColumn(2, "0A0B0C01", "share_name")));
        screen.pause().stop().destroy();
        edit = editScreen("0A0B0C01");
        assertEquals("Ann Lee", ((TextView) edit.findViewById(R.id.txt_share)).getText().toString());

        // the sharing row opens ShareActivity at the same position; its answer fills the shared-with line
        edit.findViewById(R.id.btn_2).performClick();
        Intent share = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // ShareActivity gets the same grid position the edit screen was opened with.
        assertEquals(position("0A0B0C01"), share.getIntExtra("position", -1));
        // The answer's "extra" string is shown as it stands in the shared-with line.
        shadowOf(edit).receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("extra", "Ann, Bob"));
        assertEquals("Ann, Bob", ((TextView) edit.findViewById(R.id.txt_share)).getText().toString());
    }

    @Test
    public void aNameAnotherDeviceUsesIsRefusedAndNothingChanges() throws Exception {
        String email = "dupname@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C02", "tracmo", "Keys", null);
        addDevice(email, "0A0B0C03", "tracmo", "Bag", null);
        mainScreen("0A0B0C03");

        EditActivity edit = editScreen("0A0B0C03");
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Keys");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertEquals(edit.getString(R.string.caution_c_repeat_name), message.getText().toString());
        // The positive button only closes the dialog; the edit screen stays open for another try.
        confirmDialog();

        // an empty name is refused too, and keeping the own name is no duplicate
        ((EditText) edit.findViewById(R.id.edit_name)).setText("");
        // The error line appears as soon as the text is empty, before any save is tried.
        assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.txt_error).getVisibility());
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        confirmDialog();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Bag");
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        // The name never changed, so the cloud copy can be read without waiting.
        assertEquals("Bag", TracMoApp.getInstance().dataStore.getTrackerName("0A0B0C03"));
        assertEquals("Bag", tile("0A0B0C03").name);
        assertEquals("Bag", cloudDevice("0A0B0C03").get("name").getAsString());
    }

    @Test
    public void aNewPhonesCustomizingStepSavesOnlyFromItsButtonAndRefusesDuplicatesToo() throws Exception {
        String email = "custom@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C04", "tracmo", "Keys", null);
        // A "mobile" device gets no MAC and no mode from addDevice.
        addDevice(email, "phone-custom-1", "mobile", "Phone", null);
        mainScreen("phone-custom-1");

        // Built like editScreen's intent plus NewlyAddedPhone, which switches the screen into the
        // new phone step.
        Intent intent = new Intent(TracMoApp.getInstance(), EditActivity.class).putExtra("extra", 1)
                .putExtra("position", position("phone-custom-1")).putExtra("NewlyAddedPhone", true);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // In this step the bottom button shows, remove is gone and the category button is
        // disabled.
        assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.btn_bottom).getVisibility());
        assertEquals(android.view.View.GONE, edit.findViewById(R.id.btn_remove).getVisibility());
        assertFalse(edit.findViewById(R.id.btn_1).isEnabled());
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Keys");
        edit.onBackPressed();
        assertFalse("back does not leave this step", edit.isFinishing());

        edit.findViewById(R.id.btn_bottom).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertEquals(edit.getString(R.string.caution_c_repeat_name), message.getText().toString());
        confirmDialog();
        // A refused save starts no screen.
        assertEquals(null, shadowOf(edit).getNextStartedActivity());

        ((EditText) edit.findViewById(R.id.edit_name)).setText("Work phone");
        edit.findViewById(R.id.btn_bottom).performClick();
        Intent home = shadowOf(edit).getNextStartedActivity();
        assertEquals(com.norterix.tracmo.activity.MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("phone-custom-1", home.getStringExtra("extra"));
        // The phone's id goes back in "extra", and CLEAR_TOP with SINGLE_TOP returns to the main
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        // The phone's row is read with first argument 1, where the tag lookups above use 2.
        assertEquals("Work phone", TracMoApp.getInstance().dataStore.getTrackerColumn(1, "phone-custom-1", "name"));
        until("the cloud has the name", () -> "Work phone".equals(cloudDevice("phone-custom-1").get("name").getAsString()));
    }
}

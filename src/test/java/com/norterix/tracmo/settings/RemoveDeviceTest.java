package com.norterix.tracmo.settings;

import static com.norterix.tracmo.Grid.position;
import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.Accounts;

@RunWith(RobolectricTestRunner.class)
public class RemoveDeviceTest {

    @Test
    public void aTrackerIsDeactivatedByMailAndLeavesTheMainScreen() throws Exception {
        String email = "deactivate@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C21", "tracmo", "Old tag", null);
        mainScreen("0A0B0C21");

        EditActivity edit = editScreen("0A0B0C21");
        edit.findViewById(R.id.btn_remove).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        // The dialog names the account email, the address of the deactivation mail.
        assertTrue(message.getText().toString().contains(email));
        confirmDialog();
        until("the cloud lets the tracker go and home opens",
                () -> cloudDevice("0A0B0C21") == null && shadowOf(edit).peekNextStartedActivity() != null);
        assertTrue(StandInCloud.get().accounts().mails(email).stream().anyMatch(
                (Accounts.Mail m) -> m.kind().equals("deactivation") && "0A0B0C21".equals(m.token())));
        Intent home = shadowOf(edit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        Robolectric.buildActivity(MainActivity.class, home).setup();
        // The grid must hold items first, so an adapter that has not synced yet cannot pass the
        // position < 0 check.
        until("the grid drops the tracker", () -> TracMoApp.gridAdapter != null && TracMoApp.gridAdapter.getCount() > 0
                && position("0A0B0C21") < 0);
    }

    @Test
    public void beaconsAndPhonesAreRemovedAtOnceAndSharedTrackersCannotBe() throws Exception {
        String email = "remove@example.com";
        StandInCloud.signIn(email, "secret-1");
        // The beacon's id is a MAC address; addDevice still gives it C0:FF:EE:00:00:31 from the
        // id's last two characters, and no device mode.
        addDevice(email, "AA:BB:CC:DD:EE:31", "M1", "Beacon", null);
        addDevice(email, "phone-remove-1", "mobile", "Old phone", null);
        // The owner signs in to add and share the tag, then the test account signs back in before
        // the sync.
        StandInCloud.signIn("owner@example.com", "secret-2");
        addDevice("owner@example.com", "0A0B0C32", "tracmo", "Lent tag", null);
        StandInCloud.get().devices().share("0A0B0C32", email, false);
        StandInCloud.signIn(email, "secret-1");
        mainScreen("0A0B0C32");

        // a tracker shared with me: no category change, no remove
        EditActivity shared = editScreen("0A0B0C32");
        assertEquals(View.GONE, shared.findViewById(R.id.btn_remove).getVisibility());
        assertFalse(shared.findViewById(R.id.btn_1).isEnabled());

        // an M1 beacon goes without a dialog
        EditActivity beacon = editScreen("AA:BB:CC:DD:EE:31");
        beacon.findViewById(R.id.btn_remove).performClick();
        until("the beacon leaves the grid", () -> position("AA:BB:CC:DD:EE:31") < 0);
        assertNull(cloudDevice("AA:BB:CC:DD:EE:31"));
        // The beacon's local name column reads as an empty string, with first argument 4.
        assertEquals("", TracMoApp.getInstance().dataStore.getTrackerColumn(4, "AA:BB:CC:DD:EE:31", "name"));

        // a phone stops being trackable
        EditActivity phone = editScreen("phone-remove-1");
        assertEquals(phone.getString(R.string.category_phone), ((TextView) phone.findViewById(R.id.tvName)).getText().toString());
        phone.findViewById(R.id.btn_remove).performClick();
        until("the phone leaves the grid", () -> position("phone-remove-1") < 0);
        assertNull(cloudDevice("phone-remove-1"));

        // a refusal (the tracker is no longer on the account) is shown and nothing is removed here
        addDevice(email, "0A0B0C33", "tracmo", "Gone tag", null);
        mainScreen("0A0B0C33");
        EditActivity gone = editScreen("0A0B0C33");
        StandInCloud.get().devices().remove("0A0B0C33");
        // Earlier started activities are cleared so the null check at the end only sees ones
        // started after this tap.
        forgetStarted(gone);
        gone.findViewById(R.id.btn_remove).performClick();
        confirmDialog();
        until("the refusal is shown", () -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
            return shown != null && shown.getText().toString().contains("0A0B0C33");
        });
        // The tile stays, since the refusal removes nothing locally.
        assertTrue(position("0A0B0C33") >= 0);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }
}

package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.devices.StandInBle;

@RunWith(RobolectricTestRunner.class)
public class ShareInviteTest {

    /** The phone's contacts: contact 7 has the friend's address. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns a cursor with only the Email.DATA column. It has a row only when the Email
         * content URI is queried with "7" as the first selection argument, so any other contact or
         * table gives an empty cursor. The query must pass that argument.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "7".equals(args[0])) c.addRow(new Object[]{"Friend@Example.com"});
            return c;
        }

        /**
         * The other provider methods are inert stubs; the screen only reads through query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Waits until the list view exists and has an adapter before handing it back, so callers can
     * read the item count without a null adapter.
     */
    private static RecyclerView people(ShareActivity screen) {
        Idle.until("the list of people", () -> screen.findViewById(ViewIds.rvShareList) != null
                && ((RecyclerView) screen.findViewById(ViewIds.rvShareList)).getAdapter() != null);
        return screen.findViewById(ViewIds.rvShareList);
    }

    @Test
    public void theOwnerInvitesByEmailSeesWhoItIsSharedWithAndRemovesThem() throws Exception {
        // The friend is signed up first so the address exists on the cloud; signing the owner in
        // last leaves the owner as the phone's account.
        StandInCloud.signIn("friend@example.com", "secret-5");
        String owner = "owner@example.com";
        StandInCloud.signIn(owner, "secret-5");
        Sharing.tracker(StandInBle.install(), owner, "0002000A", "Keys");
        // Waits for the tile, because fromEditor finds the tracker by its grid position.
        Sharing.mainScreen("0002000A");

        ShareActivity screen = Sharing.fromEditor("0002000A");
        RecyclerView list = people(screen);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Keys", ((TextView) screen.findViewById(R.id.tvName)).getText().toString());
        EditText email = screen.findViewById(R.id.edit_email).findViewById(R.id.edittxt);
        // the address picked from the phone's contacts
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The permission is granted before the tap, so the tap goes straight to a pick intent, as
        // the next assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.findViewById(R.id.ivContacts).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned contact URI ends in 7, the id the stub answers, so the field gets the
        // stub's capitalised address.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Friend@Example.com", email.getText().toString());
        screen.findViewById(R.id.ivSendInvitation).performClick();
        Idle.until("the invited one listed", () -> list.getAdapter().getItemCount() == 1);
        // The field held the mixed-case address, but the cloud's share map is keyed by the
        // lowercase form. The stored row records "shared_to" and pending, and the field is emptied
        // after the send.
        assertEquals(Map.of("friend@example.com", true), StandInCloud.get().devices().sharedWith("0002000A"));
        assertEquals("shared_to", Sharing.row("0002000A").sharedState);
        assertTrue(Sharing.row("0002000A").isPending);
        assertEquals("", email.getText().toString());

        // opened again, the list comes from the cloud: the friend, still waiting
        screen = Sharing.fromEditor("0002000A");
        RecyclerView again = people(screen);
        Idle.until("the list read", () -> again.getAdapter().getItemCount() == 1);
        // Sharing.item lays the list out at 480 by 800 so the first row's view holder exists.
        View friend = Sharing.item(again, 0);
        assertEquals("friend@example.com", ((TextView) friend.findViewById(ViewIds.tvName)).getText().toString());
        assertEquals(screen.getString(R.string.waiting), ((TextView) friend.findViewById(ViewIds.tvShareStatus)).getText().toString());

        // removed after a confirmation
        friend.findViewById(ViewIds.ivRemoveShare).performClick();
        // The row disappears from the adapter at once, while the cloud's removal is polled for.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(0, again.getAdapter().getItemCount());
        Idle.until("the share removed", () -> StandInCloud.get().devices().sharedWith("0002000A").isEmpty());
    }
}

/*
 * Checks the profile's share row, btn4. It must start an ACTION_CHOOSER intent that wraps a
 * text/plain ACTION_SEND. The wrapped intent carries the app name as subject and a text ending in
 * "?id=" plus the package name.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing the app from the profile (AppUtils.share): a chooser with the app's store link. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    @Test
    public void shareOffersTheStoreLinkThroughTheChooser() throws Exception {
        StandInCloud.signIn(Ui.email("share"), "share-secret");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        profile.findViewById(R.id.btn4).performClick();

        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent under EXTRA_INTENT, so that intent is
        // unwrapped before checking it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(profile.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the text is checked, so the wording before the link can change freely.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + profile.getPackageName()));
    }
}

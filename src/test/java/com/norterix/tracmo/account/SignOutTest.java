/*
 * Checks sign-out from the profile. The test stores the access token and a Paper entry, taps
 * btn_remove and confirms the sign-out dialog. It waits for FrontActivity to start with
 * FLAG_ACTIVITY_CLEAR_TASK set. Afterwards the token must no longer pass StandInCloud's check, and
 * TCLOUD_SP must be empty. The cloud service must report signed out, and the Paper entry must be
 * gone.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.paperdb.Paper;

/** Signing out from the profile: the cloud lets the phone go, local data goes, FrontActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signingOutClearsTheAccountAndReturnsToTheFrontScreen() throws Exception {
        String email = Ui.email("signout");
        StandInCloud.signIn(email, "signout-secret");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        // The token is read before sign-out because the preferences are cleared by it.
        String token = prefs.getString("access_token", "");
        // The probe entry shows whether sign-out clears the Paper book as well as the preferences.
        Paper.book().write("probe", "value");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();

        profile.findViewById(R.id.btn_remove).performClick();
        Ui.answerDialog(profile.getString(R.string.sign_out_content));

        // Sign-out goes through the cloud, so the start of the front screen is polled for.
        Ui.until("the front screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent front = shadowOf(profile).getNextStartedActivity();
        assertEquals(FrontActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(profile.isFinishing());
        // The token is checked with the "Bearer " prefix. A null result means the server no longer
        // accepts the old token.
        assertNull(StandInCloud.get().tokens().check("Bearer " + token));
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(TracMoApp.getInstance().cloudService.isLoggedIn());
        assertFalse(Paper.book().contains("probe"));
    }
}

/*
 * Checks MainActivity's app-update prompt. With no newer version, nothing with the prompt text is
 * shown. After setAvailableVersionForTest(999), one dialog appears, and its positive button starts
 * a VIEW intent for the package's store page. A further main screen on the same day adds no
 * dialog. Counts are taken relative to dialogs already shown before the check.
 */
package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app-update prompt, when the store offers a newer app, at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    /**
     * Resets the offered version after each test so later tests see no update.
     */
    @After
    public void noUpdate() {
        AppUpdateManagerFactory.setAvailableVersionForTest(0);
    }

    @Test
    public void promptsOnceADayAndOpensTheStore() throws Exception {
        Fw.signedIn();
        MainActivity main = mainScreen();
        // Baseline count of dialogs already shown, which the later counts are measured from.
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue("no update, no prompt", ShadowDialog.getShownDialogs().stream().noneMatch(AppUpdatePromptTest::isUpdatePrompt));

        AppUpdateManagerFactory.setAvailableVersionForTest(999);
        main = mainScreen();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(isUpdatePrompt(ShadowDialog.getLatestDialog()));
        // Called before the click so that the intent popped next is the one the button starts.
        Fw.forgetStarted(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        mainScreen();
        assertEquals("at most once a day", shown + 1, ShadowDialog.getShownDialogs().size());
    }

    private static MainActivity mainScreen() {
        // Idling the main looper runs the work posted during setup, so any prompt is shown before
        // dialogs are counted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static boolean isUpdatePrompt(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(R.id.tvContent);
        // The expected text is caution_c_app_upgrade with the app name formatted in; a dialog
        // without tvContent never matches.
        String prompt = String.format(dialog.getContext().getString(R.string.caution_c_app_upgrade), dialog.getContext().getString(R.string.app_name));
        return message != null && prompt.equals(message.getText().toString());
    }
}

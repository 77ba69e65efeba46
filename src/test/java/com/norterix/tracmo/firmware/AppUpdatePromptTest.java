package com.norterix.tracmo.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.norterix.tracmo.R;
import com.norterix.tracmo.Repository.AppUpdateChecker;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A7: the app-update prompt, when the store offers a newer app, at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    @After
    public void noUpdate() {
        AppUpdateManagerFactory.setAvailableVersionForTest(0);
    }

    @Test
    public void promptsOnceADayAndOpensTheStore() throws Exception {
        Fw.signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowDialog.getShownDialogs().size();

        new AppUpdateChecker(main).checkForUpdate();
        assertEquals("no update, no prompt", shown, ShadowDialog.getShownDialogs().size());

        AppUpdateManagerFactory.setAvailableVersionForTest(999);
        new AppUpdateChecker(main).checkForUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertTrue(message.getText().toString().contains(main.getString(R.string.app_name)));
        Fw.forgetStarted(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        new AppUpdateChecker(main).checkForUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("at most once a day", shown + 1, ShadowDialog.getShownDialogs().size());
    }
}

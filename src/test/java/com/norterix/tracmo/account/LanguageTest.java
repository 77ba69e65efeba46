/*
 * Checks the language setting on ListActivity. The test opens the list from the profile's btn3,
 * finds the row whose LocaleConst code is "fr-fr", selects it and saves. It then waits for
 * MainActivity to be restarted with a cleared task. It checks that "fr-fr" is stored both in the
 * TCLOUD_SP preferences and in the account's cloud record. Screens built afterwards must use
 * Locale.FRANCE and show French as checked. The default Locale is captured before each test and
 * restored after it.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norterix.tracmo.Object.LocaleConst;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.ListActivity;
import com.norterix.tracmo.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The app's language (ListActivity, extra 3): saved on the cloud, then every screen re-opens in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private Locale before;

    @Before
    public void keepLocale() {
        before = Locale.getDefault();
    }

    /**
     * Locale's default is JVM-wide, so restoring the captured value keeps any locale change made
     * during the test out of the tests that follow.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void theChosenLanguageIsSavedAndScreensReopenInIt() throws Exception {
        String email = Ui.email("language");
        StandInCloud.signIn(email, "language-secret");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        profile.findViewById(R.id.btn3).performClick();
        // Reusing the intent the profile started means the list gets the same extras the real
        // screen would pass it.
        Intent asked = shadowOf(profile).getNextStartedActivity();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, asked).setup().get();

        ListView rows = list.findViewById(R.id.list1);
        // localeCodes is keyed like a sparse map, and the key of the "fr-fr" entry is used as the
        // adapter position. If no entry matches, french stays -1 and the next lines fail.
        int french = -1;
        for (int i = 0; i < LocaleConst.localeCodes.size(); i++) {
            if (LocaleConst.localeCodes.valueAt(i).equals("fr-fr")) french = LocaleConst.localeCodes.keyAt(i);
        }
        assertEquals("Français", rows.getAdapter().getItem(french));
        View row = rows.getAdapter().getView(french, null, rows);
        rows.performItemClick(row, french, french);
        list.findViewById(R.id.btn_save).performClick();

        // Saving goes through the cloud, so the restart is polled for (up to 30 s through
        // Ui.until) and not read at once.
        Ui.until("the main screen to restart", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent restart = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two; any other flag added to the restart makes this
        // fail.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals("fr-fr", RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
                .getString("language", ""));
        assertEquals("fr-fr", StandInCloud.get().accounts().mainArray(email).get(0).getAsJsonObject().get("locale").getAsString());

        // A screen built after the save picks up the saved language in its resource configuration.
        AccountActivity reopened = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(Locale.FRANCE, reopened.getResources().getConfiguration().getLocales().get(0));
        // The list is rebuilt from the same intent, so the check mark must come from the saved
        // setting and not from the earlier click.
        ListActivity listAgain = Robolectric.buildActivity(ListActivity.class, asked).setup().get();
        ListView rowsAgain = listAgain.findViewById(R.id.list1);
        View checked = rowsAgain.getAdapter().getView(french, null, rowsAgain);
        assertEquals(View.VISIBLE, checked.findViewById(R.id.img_check).getVisibility());
    }
}

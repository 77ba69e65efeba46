/*
 * For each of three modes, delivers the mode through a new intent to one running MainActivity and
 * checks that MainSequenceStore then has the mode's key. ChooseTracActivity for that mode must
 * show the enable state and a disable button. Clicking disable removes the key and starts
 * MainActivity. The same MainActivity controller serves all three rounds, so each round starts
 * from what the last one left.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.constant.MainSequenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    @Test
    public void anEnabledModeIsDisabledByRemovingItsShortcut() throws Exception {
        Apps.signIn();
        ActivityController<MainActivity> main = Apps.mainScreen();
        for (String mode : new String[]{"silent-mode", "M1-mode", "webhook-mode"}) {
            // newIntent hands the "extra" to the already running activity; hasKey is read through
            // that same activity.
            main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra", mode));
            assertTrue(MainSequenceStore.hasKey(mode, main.get()));

            Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", mode);
            ChooseTracActivity screen = Robolectric.buildActivity(ChooseTracActivity.class, open).setup().get();
            // An enabled mode shows the enable string as its state text and the disable string on
            // its button.
            assertEquals(screen.getString(R.string.enable), ((TextView) screen.findViewById(R.id.txt_connect)).getText().toString());
            Button disable = screen.findViewById(R.id.btn_connect);
            assertEquals(screen.getString(R.string.disable), disable.getText().toString());

            disable.performClick();
            // The message argument names the mode whose key was not removed.
            assertFalse(mode, MainSequenceStore.hasKey(mode, main.get()));
            // Disabling returns to the main screen by starting MainActivity.
            Intent home = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        }
    }
}

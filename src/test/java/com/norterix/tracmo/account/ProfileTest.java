/*
 * Checks what AccountActivity shows for the signed-in account and where its rows lead. The test
 * first leaves what the main screen's sync would: a name in TCLOUD_SP and a 40×40 user.jpg saved
 * through TracMoUtils. It then checks that the e-mail, the name and that photo appear. Next it
 * clicks each row button in turn. Each getNextStartedActivity call takes the oldest started intent
 * from the queue, so every assertion reads the intent of the click just made.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AboutActivity;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.EditTextActivity;
import com.norterix.tracmo.activity.ListActivity;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The profile (AccountActivity): e-mail, name and photo of the signed-in account, and its rows. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void theProfileShowsTheAccountAndOpensItsRows() throws Exception {
        String email = Ui.email("profile");
        StandInCloud.signIn(email, "profile-secret");
        Context app = RuntimeEnvironment.getApplication();
        // What the main screen's sync of user/main leaves: the name and the downloaded photo.
        app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit().putString("name", "Ada Byron").apply();
        // A 40-pixel-wide picture identifies the saved file when the profile's photo width is
        // checked below.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        TracMoUtils.saveImageToStorage("user.jpg", photo);

        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // The view with id edit_name shows the account's e-mail, not the name.
        assertEquals(email, ((TextView) profile.findViewById(R.id.edit_name)).getText().toString());
        assertEquals("Ada Byron", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        ImageView picture = profile.findViewById(R.id.img_profile);
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        ShadowActivity shadow = shadowOf(profile);
        // The name row is the only one checked here that starts its screen for a result:
        // EditTextActivity with extra 2.
        profile.findViewById(R.id.btn1).performClick();
        ShadowActivity.IntentForResult name = shadow.getNextStartedActivityForResult();
        assertEquals(EditTextActivity.class.getName(), name.intent.getComponent().getClassName());
        assertEquals(2, name.intent.getIntExtra("extra", 0));
        profile.findViewById(R.id.btn2).performClick();
        // btn2 opens a screen with extra 3; only the extra is checked.
        assertEquals(3, shadow.getNextStartedActivity().getIntExtra("extra", 0));
        profile.findViewById(R.id.btn3).performClick();
        Intent language = shadow.getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), language.getComponent().getClassName());
        assertEquals(3, language.getIntExtra("extra", 0));
        profile.findViewById(R.id.btn5).performClick();
        // The terms, privacy and FAQ rows start an intent whose data is the matching URL string
        // resource.
        assertEquals(profile.getString(R.string.terms_url), shadow.getNextStartedActivity().getDataString());
        profile.findViewById(R.id.btn6).performClick();
        assertEquals(profile.getString(R.string.privacy_url), shadow.getNextStartedActivity().getDataString());
        profile.findViewById(R.id.btn9).performClick();
        assertEquals(profile.getString(R.string.faq_url), shadow.getNextStartedActivity().getDataString());
        // btn8 is clicked after btn9, so the About intent is the next one in the queue.
        profile.findViewById(R.id.btn8).performClick();
        Intent about = shadow.getNextStartedActivity();
        assertNotNull(about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    }
}

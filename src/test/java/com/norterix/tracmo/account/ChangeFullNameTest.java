package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.EditTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The full name, from the profile's row through EditTextActivity (extra 2) to the cloud and back. */
@RunWith(RobolectricTestRunner.class)
public class ChangeFullNameTest {

    @Test
    public void theNewNameGoesToTheCloudAndShowsOnTheProfile() throws Exception {
        String email = Ui.email("fullname");
        StandInCloud.signIn(email, "name-secret");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        profile.findViewById(R.id.btn1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();

        EditTextActivity form = Robolectric.buildActivity(EditTextActivity.class, asked.intent).setup().get();
        EditText field = form.findViewById(R.id.view1).findViewById(R.id.edittxt);
        field.setText("Grace Hopper");
        form.findViewById(R.id.btn_bottom).performClick();

        Ui.until("the form to close", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Grace Hopper", StandInCloud.get().accounts().profile(email).get("fullname").getAsString());
        shadowOf(profile).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("Grace Hopper", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
    }
}

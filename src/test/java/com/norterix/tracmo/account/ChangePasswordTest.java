package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.EditTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.Tokens;

/** The password change (EditTextActivity, extra 3); the cloud's new token replaces the old one. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
                .getString("access_token", "");
    }

    private static Tokens.Session session(String token) {
        return StandInCloud.get().tokens().check("Bearer " + token);
    }

    private static EditTextActivity openForm() {
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        profile.findViewById(R.id.btn2).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
    }

    private static void submit(EditTextActivity form, String old, String fresh, String confirm) {
        ((EditText) form.findViewById(R.id.view1).findViewById(R.id.edittxt)).setText(old);
        ((EditText) form.findViewById(R.id.view2).findViewById(R.id.edittxt)).setText(fresh);
        ((EditText) form.findViewById(R.id.view3).findViewById(R.id.edittxt)).setText(confirm);
        form.findViewById(R.id.btn_bottom).performClick();
    }

    @Test
    public void theNewPasswordHoldsAndTheNewTokenIsKept() throws Exception {
        String email = Ui.email("password");
        StandInCloud.signIn(email, "old-secret");
        String before = token();
        EditTextActivity form = openForm();

        submit(form, "old-secret", "new-secret", "new-secret");

        Ui.answerDialog(form.getString(R.string.change_psd_content));
        assertTrue(form.isFinishing());
        String after = token();
        assertNotEquals(before, after);
        assertNull(session(before));
        assertEquals(email, session(after).email());
        // The next call goes out with the kept token: the stand-in takes it.
        EditTextActivity again = openForm();
        submit(again, "new-secret", "third-secret", "third-secret");
        Ui.answerDialog(again.getString(R.string.change_psd_content));
        assertNotNull(session(token()));
    }

    @Test
    public void blankMismatchedOrWrongPasswordsAreRefused() throws Exception {
        String email = Ui.email("refused");
        StandInCloud.signIn(email, "old-secret");
        String before = token();
        EditTextActivity form = openForm();

        submit(form, "old-secret", "new-secret", "  ");
        Ui.answerDialog(form.getString(R.string.caution_c_blank_field));
        submit(form, "old-secret", "new-secret", "new-secrets");
        Ui.answerDialog(form.getString(R.string.caution_c_not_match));
        submit(form, "not-my-secret", "new-secret", "new-secret");
        Ui.answerDialog("Wrong password");

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertEquals(before, token());
        assertNotNull(session(before));
    }
}

/*
 * Checks the forgotten-password form on EditTextActivity with extra 1. openForm builds the form,
 * types an address and presses the bottom button. The test then waits for the sent-mail dialog and
 * answers it. It asserts that StandInCloud recorded exactly one reset_password mail for that
 * account and that the form finishes. The account must already exist, so StandInCloud.signIn runs
 * before the form opens.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditTextActivity;
import com.norterix.tracmo.activity.VerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.Accounts;

/** The forgotten-password form (EditTextActivity, extra 1), as the sign-in screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist before they
     * are looked up. The text box is found inside the view1 container, not at the top of the
     * layout.
     */
    private EditTextActivity openForm(String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class).putExtra("extra", 1);
        EditTextActivity form = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        EditText field = form.findViewById(R.id.view1).findViewById(R.id.edittxt);
        field.setText(email);
        form.findViewById(R.id.btn_bottom).performClick();
        return form;
    }

    /**
     * Counts the mails StandInCloud recorded for one address, keeping only one kind; gives 0 when
     * there are none.
     */
    private static long mails(String email, String kind) {
        return StandInCloud.get().accounts().mails(email).stream().filter(m -> m.kind().equals(kind)).count();
    }

    @Test
    public void aResetMailGoesToTheAccount() throws Exception {
        String email = Ui.email("forgot");
        StandInCloud.signIn(email, "first-secret");

        EditTextActivity form = openForm(email);

        // Waits for the dialog, taps its positive button and idles the looper. Finishing is
        // asserted only after this answer.
        Ui.answerDialog(form.getString(R.string.psd_sent_content));
        assertEquals(1, mails(email, "reset_password"));
        assertTrue(form.isFinishing());
    }

}

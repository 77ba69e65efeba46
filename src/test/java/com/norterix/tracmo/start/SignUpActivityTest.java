/*
 * Runs SignUpActivity in its two modes against the cloud: mode 1 signs up and mode 2 signs in.
 * Tests fill the email, password and confirmation fields and press submit, then wait on the main
 * looper for the dialog or the next started activity, since cloud answers arrive later on the main
 * thread. Accounts are prepared and confirmation links opened from outside the app through Cloud.
 * The results are checked in the TCLOUD_SP login store, the GCM_TOKEN push store and the cloud's
 * own account records.
 */
package com.norterix.tracmo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditTextActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.SignUpActivity;
import com.norterix.tracmo.activity.VerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign up, the confirmation mail, resend and continue; sign in; the messages for wrong input. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void cloud() {
        StandInCloud.get();
        shadowOf(Looper.getMainLooper()).idle();  // the push token arrives
    }

    /**
     * Builds the screen with the mode in extra: 1 for sign-up, 2 for sign-in.
     */
    private static SignUpActivity open(int mode) {
        return Robolectric.buildActivity(SignUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class).putExtra("extra", mode)).setup().get();
    }

    /**
     * Always presses submit after filling, so each call is one attempt; sign-in passes "" for the
     * confirmation field.
     */
    private static void fill(SignUpActivity activity, String email, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edit_password_confirm)).setText(confirmation);
        activity.findViewById(R.id.btn_submit).performClick();
    }

    private SharedPreferences login() {
        return app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
    }

    /**
     * Returns the last dialog's text once it contains part, or null after about 5 seconds.
     */
    private static String waitForDialog(String part) {
        return Screen.waitFor(() -> Screen.dialogText().contains(part) ? Screen.dialogText() : null);
    }

    @Test
    public void signUpThenConfirmTheMailAndContinue() throws Exception {
        String email = "sign.up@example.com";
        SignUpActivity signUp = open(1);
        // Fields appear as "[hint: text]", so this is the empty confirm-password field of the
        // sign-up mode.
        assertTrue(Screen.texts(signUp).contains("[Confirm password: ]"));
        fill(signUp, email, "up-password", "up-password");

        // On success the email and password are handed to VerificationActivity, and the cloud has
        // sent exactly one mail.
        Intent next = Screen.nextStarted(signUp);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("extra"));
        assertEquals("up-password", next.getStringExtra("psd"));
        assertEquals(1, Cloud.mails(email).size());

        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        assertTrue(String.join(" ", Screen.texts(verification)).contains(email));

        // Continue before the mail's link was opened: still not confirmed
        verification.findViewById(R.id.btn_verify).performClick();
        assertNotNull(waitForDialog("not confirmed"));
        assertNull(shadowOf(verification).getNextStartedActivity());
        Screen.dialog().dismiss();

        // Resend adds a second mail to the address, so the count goes from 1 to 2.
        verification.findViewById(R.id.btn_send).performClick();
        assertNotNull(waitForDialog("confirmation mail was sent"));
        assertEquals(2, Cloud.mails(email).size());
        Screen.dialog().dismiss();

        // Cloud.confirmation takes the last confirmation mail, here the resent one, and opening
        // its link confirms the account.
        Cloud.open(Cloud.confirmation(email).link());
        verification.findViewById(R.id.btn_verify).performClick();
        Intent main = Screen.nextStarted(verification);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(email, login().getString("email", ""));
        assertFalse(login().getString("access_token", "").isEmpty());
        // the phone was registered with this install's push token
        String pushToken = app.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).getString("gcm_token", null);
        assertNotNull(pushToken);
        // With one phone expected, the first one registered for the address must carry the same
        // push token stored under gcm_token.
        assertEquals(pushToken, StandInCloud.get().accounts().phones(email).values().iterator().next().get("push_token").getAsString());
    }

    @Test
    public void signInOpensTheMainScreen() throws Exception {
        String email = "sign.in@example.com";
        // The account is registered and confirmed before the screen opens, so sign-in succeeds on
        // the first try.
        Cloud.confirmed(email, "in-password");
        SignUpActivity signIn = open(2);
        assertTrue(Screen.texts(signIn).contains(app.getString(R.string.forget_psd)));
        fill(signIn, email, "in-password", "");

        Intent main = Screen.nextStarted(signIn);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertTrue(TracMoApp.getInstance().cloudService.isLoggedIn());
        assertEquals(email, login().getString("email", ""));
    }

    @Test
    public void wrongInputShowsItsMessage() throws Exception {
        String email = "wrong.input@example.com";
        Cloud.confirmed(email, "right-password");
        SignUpActivity signIn = open(2);

        // An empty password is refused without waiting, so the blank-field dialog is read right
        // after the click.
        fill(signIn, email, "", "");
        assertTrue(Screen.dialogText().contains(app.getString(R.string.caution_c_blank_field)));
        Screen.dialog().dismiss();

        fill(signIn, email, "wrong-password", "");
        // A wrong password is answered by the cloud, so its dialog is awaited; its text names the
        // email.
        assertTrue(waitForDialog("Wrong password").contains(email));
        Screen.dialog().dismiss();
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(TracMoApp.getInstance().cloudService.isLoggedIn());

        // an account whose mail was not confirmed: its message, then the verification screen
        Cloud.register("unconfirmed@example.com", "some-password");
        fill(signIn, "unconfirmed@example.com", "some-password", "");
        assertNotNull(waitForDialog("not confirmed"));
        // Confirming the dialog opens VerificationActivity with extra_string "41013".
        assertTrue(Screen.clickInDialog(app.getString(R.string.ok)));
        Intent verification = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals("41013", verification.getStringExtra("extra_string"));

        // The forgot-password text opens EditTextActivity with extra 1.
        signIn.findViewById(R.id.txt_forget_psd).performClick();
        Intent forgot = shadowOf(signIn).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals(1, forgot.getIntExtra("extra", 0));

        SignUpActivity signUp = open(1);
        // Mismatched passwords are refused at once, and afterwards no account exists for the
        // address.
        fill(signUp, "other@example.com", "one", "two");
        assertTrue(Screen.dialogText().contains(app.getString(R.string.caution_c_not_match)));
        assertFalse(StandInCloud.get().accounts().exists("other@example.com"));
    }
}

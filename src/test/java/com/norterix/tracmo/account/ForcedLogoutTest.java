package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditTextActivity;
import com.norterix.tracmo.event.Wrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The cloud ends the session: an HTTP 401 answer, a code 704 answer, or the "logout" push. Each
 * wipes the account's data and posts the Wrapper event that the open screens answer by going to
 * FrontActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    /** Stands for the screens that listen for the logout event. */
    public static class LogoutListener {
        final List<Wrapper> events = new ArrayList<>();

        public void onEvent(Wrapper wrapper) {
            events.add(wrapper);
        }
    }

    private final LogoutListener listener = new LogoutListener();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);

    @Before
    public void listen() {
        EventBus.getDefault().register(listener);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(listener);
    }

    /** Changes the full name, the call any signed-in screen makes, and waits for the answer. */
    private void changeName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class).putExtra("extra", 2);
        EditTextActivity form = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.view1).findViewById(R.id.edittxt)).setText("Someone");
        form.findViewById(R.id.btn_bottom).performClick();
        Ui.until("the refusal", () -> !Ui.dialogText().isEmpty());
        assertFalse(form.isFinishing());
    }

    private void assertSignedOut(int events) {
        Ui.until("the logout event", () -> listener.events.size() == events);
        assertEquals("", prefs.getString("access_token", ""));
        assertEquals("", prefs.getString("email", ""));
        assertFalse(TracMoApp.getInstance().cloudService.isLoggedIn());
    }

    @Test
    public void theCloudEndsTheSessionByStatusCodeOrPush() throws Exception {
        // 401: the token was revoked elsewhere (e.g. the password was reset by mail).
        String first = Ui.email("revoked");
        StandInCloud.signIn(first, "forced-secret");
        StandInCloud.get().tokens().revokeAll(first);
        changeName();
        assertSignedOut(1);

        // 704: the token's account is closed.
        String second = Ui.email("closed");
        StandInCloud.signIn(second, "forced-secret");
        StandInCloud.get().accounts().close(second);
        changeName();
        assertSignedOut(2);

        // The "logout" push.
        StandInCloud.signIn(Ui.email("pushed"), "forced-secret");
        assertTrue(TracMoApp.getInstance().cloudService.isLoggedIn());
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud")
                .addData("message", "{\"type\":\"logout\"}").build());
        assertSignedOut(3);
    }
}

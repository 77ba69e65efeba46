/*
 * Two tests of WebHookActivity, reached from the first cell of the webhook-mode tracker grid,
 * whose intent's extra_id names the tracker. The first starts an HttpServer on loopback and saves
 * a click webhook with POST, the server's URL and a body holding the device-name ingredient. It
 * then presses the tracker's button and checks the request the server got. The second checks that
 * the URL and body typed for the connect event survive picking the click event, leaving, and
 * reopening the screen.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.WebHookActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class WebhookTest {

    @Test
    public void aWebhookIsSavedForAnEventAndSentWhenTheTrackerIsClicked() throws Exception {
        // The user's endpoint.
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, read back later through
        // getAddress().getPort(); backlog 0 takes the default.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        endpoint.createContext("/hook", ex -> {
            // Records "METHOD body" as one string. The test later splits it at the first space
            // only, so spaces inside the body stay in the second part.
            received.set(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A content length of 2 matches the two bytes of "{}" written next.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        endpoint.start();
        // The finally block stops the server even when an assertion fails.
        try {
            String email = Apps.signIn();
            StandInTracker tracker = Apps.connectedTag(email, "00010043");

            // The webhook mode's tracker grid opens the tracker's webhook settings.
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", "webhook-mode");
            ChooseTracActivity choose = Robolectric.buildActivity(ChooseTracActivity.class, open).setup().get();
            GridView grid = choose.findViewById(R.id.GridView_toolbar);
            // Clicks position 0, the cell for the tracker just connected.
            grid.performItemClick(null, 0, 0);
            Intent settings = shadowOf(choose).getNextStartedActivity();
            assertEquals("00010043", settings.getStringExtra("extra_id"));
            WebHookActivity hook = Robolectric.buildActivity(WebHookActivity.class, settings).setup().get();

            // Click event, POST, the URL and a body with the device name ingredient; kept on back.
            CheckBox click = hook.findViewById(R.id.click);
            click.performClick();
            // The method row's edit icon opens a sheet; item 1 is the method the endpoint later
            // sees as POST.
            hook.findViewById(R.id.method).findViewById(R.id.img_edit).performClick();
            Apps.pickSheetItem(1);
            ((EditText) hook.findViewById(R.id.method_area)).setText("http://127.0.0.1:" + endpoint.getAddress().getPort() + "/hook");
            EditText body = hook.findViewById(R.id.ingredient_area);
            body.setText("{\"event\":\"click\",\"name\":\"\"}");
            body.requestFocus();
            // The 27-character body ends with the two quotes after name: and a brace, so the
            // cursor goes to position 25, between those quotes. The ingredient is inserted there.
            body.setSelection(body.getText().length() - 2);
            hook.findViewById(R.id.ingredient).findViewById(R.id.img_edit).performClick();
            // Sheet item 0 is the {{DeviceName}} ingredient, inserted at the focused field's
            // cursor.
            Apps.pickSheetItem(0);
            assertEquals("{\"event\":\"click\",\"name\":\"{{DeviceName}}\"}", body.getText().toString());
            // Back is the only step that leaves the screen before the button press, so the
            // settings must be kept on it.
            hook.onBackPressed();

            // pressButton(1) is the single click the webhook was saved for.
            tracker.pressButton(1);
            Apps.until("the endpoint gets the webhook", () -> received.get() != null);
            String[] call = received.get().split(" ", 2);
            assertEquals("POST", call[0]);
            JSONObject sent = new JSONObject(call[1]);
            assertEquals("click", sent.getString("event"));
            // When sent, the ingredient is replaced by the tracker's name, "Keys" here.
            assertEquals("Keys", sent.getString("name"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            endpoint.stop(0);
        }
    }

    @Test
    public void editsForOneEventAreKeptWhenAnotherEventIsPicked() throws Exception {
        String email = Apps.signIn();
        Apps.connectedTag(email, "00010044");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", "webhook-mode");
        ChooseTracActivity choose = Robolectric.buildActivity(ChooseTracActivity.class, open).setup().get();
        ((GridView) choose.findViewById(R.id.GridView_toolbar)).performItemClick(null, 0, 0);
        Intent settings = shadowOf(choose).getNextStartedActivity();

        WebHookActivity hook = Robolectric.buildActivity(WebHookActivity.class, settings).setup().get();
        // Selects the connect event; the URL and body typed next belong to it.
        hook.findViewById(R.id.connect).performClick();
        ((EditText) hook.findViewById(R.id.method_area)).setText("http://example.com/connected");
        ((EditText) hook.findViewById(R.id.ingredient_area)).setText("{\"event\":\"connect\"}");
        // Switching to click before going back must not drop the connect edits.
        hook.findViewById(R.id.click).performClick();
        hook.onBackPressed();

        // A fresh activity built from the same intent shows stored settings, not the views of the
        // old one.
        hook = Robolectric.buildActivity(WebHookActivity.class, settings).setup().get();
        hook.findViewById(R.id.connect).performClick();
        assertEquals("http://example.com/connected", ((EditText) hook.findViewById(R.id.method_area)).getText().toString());
        assertEquals("{\"event\":\"connect\"}", ((EditText) hook.findViewById(R.id.ingredient_area)).getText().toString());
    }
}

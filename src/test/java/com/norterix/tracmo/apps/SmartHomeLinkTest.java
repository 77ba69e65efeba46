/*
 * Walks the linking of the "hue" service on ChooseTracActivity. The screen first shows
 * disconnected. Connect starts WebActivity on the authorization URL. The test fetches that page
 * with HttpClient and hands the redirect URL found in it to the WebView's client, and the intent
 * this produces brings the screen to connected. Clicking again unlinks. The SmartHome record in
 * StandInCloud is checked to see the link made and removed for the signed-in email.
 */
package com.norterix.tracmo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.ChooseTracActivity;
import com.norterix.tracmo.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.SmartHome;

@RunWith(RobolectricTestRunner.class)
public class SmartHomeLinkTest {

    @Test
    public void aServiceIsLinkedThroughItsAuthorizationPageAndUnlinked() throws Exception {
        String email = Apps.signIn();
        Apps.mainScreen();
        SmartHome home = StandInCloud.get().smartHome();

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChooseTracActivity.class).putExtra("extra", "hue");
        ActivityController<ChooseTracActivity> screen = Robolectric.buildActivity(ChooseTracActivity.class, open).setup();
        ChooseTracActivity choose = screen.get();
        TextView state = choose.findViewById(R.id.txt_connect);
        Button connect = choose.findViewById(R.id.btn_connect);
        // The link state reaches the button only after setup, so it is polled rather than asserted
        // at once.
        Apps.until("the link state is shown", () -> choose.getString(R.string.connect).equals(connect.getText().toString()));
        assertEquals(choose.getString(R.string.disconnected), state.getText().toString());

        // Connect opens the service's authorization page.
        connect.performClick();
        // peekNextStartedActivity looks without removing, so the next line can still pop the same
        // intent.
        Apps.until("the authorization page opens", () -> shadowOf(choose).peekNextStartedActivity() != null);
        Intent page = shadowOf(choose).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // The first child of WebActivity's content view is the WebView; its last loaded URL must
        // be the intent's url extra.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

        // The user allows the link on that page; it sends the browser on to the app's address.
        String consent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page.getStringExtra("url"))).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Takes the redirect target from the consent page: the text after url= up to the next
        // double quote.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(consent);
        assertTrue(next.find());
        // true means the client handled the URL itself. It then finishes WebActivity and starts
        // ChooseTracActivity.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next.group(1)));
        assertTrue(web.isFinishing());
        Intent back = shadowOf(web).getNextStartedActivity();
        assertEquals(ChooseTracActivity.class.getName(), back.getComponent().getClassName());
        // Delivers the return intent to the same screen instance, so the state and connect views
        // captured above still show the result.
        screen.newIntent(back);
        Apps.until("the service shows linked", () -> choose.getString(R.string.disconnect).equals(connect.getText().toString()));
        assertEquals(choose.getString(R.string.connected), state.getText().toString());
        assertTrue(home.isLinked(email, "hue"));

        // Disconnect unlinks it.
        connect.performClick();
        // The same button, now labelled disconnect, removes the link.
        Apps.until("the service shows unlinked", () -> choose.getString(R.string.connect).equals(connect.getText().toString()));
        assertFalse(home.isLinked(email, "hue"));
    }
}

package com.norterix.tracmo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.Accounts;
import standin.cloud.CloudServer;

/** The stand-in cloud of the test run, started once on the port that the setting tracmo.cloud names. */
public final class StandInCloud {
    private static CloudServer server;

    private StandInCloud() {
    }

    public static synchronized CloudServer get() {
        if (server == null) {
            try {
                server = new CloudServer(URI.create(System.getProperty("tracmo.cloud")).getPort()).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the app's callback has answered (Volley answers on the main thread). */
    public static <T> T await(AtomicReference<T> answer) {
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answer.get();
    }

    /** A confirmed account on the stand-in, signed in through the app's own CloudClient.signIn. */
    public static void signIn(String email, String password) throws Exception {
        CloudServer cloud = get();
        HttpClient http = HttpClient.newHttpClient();
        String body = "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"password_confirmation\":\"" + password + "\"}}";
        http.send(HttpRequest.newBuilder(URI.create(cloud.baseUrl() + CloudServer.SITE + "/user"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        for (Accounts.Mail mail : cloud.accounts().mails(email)) {
            if ("confirmation".equals(mail.kind())) {
                http.send(HttpRequest.newBuilder(URI.create(mail.link())).GET().build(), HttpResponse.BodyHandlers.ofString());
            }
        }
        AtomicReference<Boolean> done = new AtomicReference<>();
        TracMoApp.getInstance().cloudService.signIn(email, "", password, "push-token", (ok, message) -> done.set(ok != null && ok));
        if (!Boolean.TRUE.equals(await(done))) throw new IllegalStateException("sign-in failed for " + email);
    }
}

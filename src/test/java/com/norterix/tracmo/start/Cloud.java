package com.norterix.tracmo.start;

import com.norterix.tracmo.StandInCloud;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import standin.cloud.Accounts;
import standin.cloud.CloudServer;

/** Accounts made on the stand-in cloud from outside the app, and the mails it "sent". */
final class Cloud {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Cloud() {
    }

    static String post(String path, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(StandInCloud.get().baseUrl() + CloudServer.SITE + "/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String open(String link) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(link)).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A new account, not confirmed yet. */
    static void register(String email, String password) throws Exception {
        post("user", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"password_confirmation\":\"" + password + "\"}}");
    }

    static List<Accounts.Mail> mails(String email) {
        return StandInCloud.get().accounts().mails(email);
    }

    /** The last confirmation mail to the address. */
    static Accounts.Mail confirmation(String email) {
        List<Accounts.Mail> mails = mails(email).stream().filter(m -> m.kind().equals("confirmation")).toList();
        return mails.get(mails.size() - 1);
    }

    /** A new account, confirmed through its mail's link. */
    static void confirmed(String email, String password) throws Exception {
        register(email, password);
        open(confirmation(email).link());
    }
}

/*
 * Stand-in for the product's cloud (a server that can't be had here): accounts, sign-in and the
 * user profile (cloud/CloudClient.java). Passwords are kept as salted
 * PBKDF2WithHmacSHA256 hashes. A new account is unconfirmed until its confirmation token comes
 * back: by the mail's link (GET v2_1/user/confirmation?confirmation_token=T), or by signing in
 * with the token as the password (the mail's deep link tracmo://app/signin/<email>/<token> opens the
 * app's sign-in with those two, DeepLinkActivity). No mail leaves here: the mails are kept and
 * listed by GET _standin/mail?to=<email> and mails(email).
 *
 * Codes in the envelope: 0 done; 41001 unknown account; 41002 wrong password; 41003 e-mail
 * already registered; 41004 bad request; 41005 unknown or used token; 41006 already confirmed;
 * 41010 social sign-in not available here; 41013 account not confirmed (the app special-cases it).
 * 704 (answered by CloudServer to any signed-in call) the token's account is closed: the app then
 * wipes its data and signs out (CloudClient.handleFailure).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Accounts {

    public static final int UNKNOWN_ACCOUNT = 41001, WRONG_PASSWORD = 41002, TAKEN = 41003,
            BAD_REQUEST = 41004, BAD_TOKEN = 41005, ALREADY_CONFIRMED = 41006,
            NO_SOCIAL = 41010, UNCONFIRMED = 41013, CLOSED = 704;

    /** The key under "device" that carries the phone id (blanked in the app's source). */
    public static final String PHONE_ID_KEY = "identifier";

    /** A mail the server would have sent. */
    public record Mail(String to, String kind, String token, String link, String deepLink) {}

    static final class User {
        final String email;
        byte[] salt, hash;
        boolean confirmed;
        String confirmToken, resetToken;
        String fullname, headshot, locale;
        /** phone id -> what the phone sent at sign-in / push-token refresh. */
        final Map<String, JsonObject> phones = new LinkedHashMap<>();
        /** Notifications for this account; later calls add them. */
        final List<JsonObject> notifications = new ArrayList<>();

        User(String email) { this.email = email; }
    }

    private final CloudServer server;
    private final Tokens tokens;
    private final Devices devices;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(CloudServer server, Tokens tokens, Devices devices) {
        this.server = server;
        this.tokens = tokens;
        this.devices = devices;
    }

    // ---- calls ----

    /** POST user {"user":{email,password,password_confirmation}} */
    synchronized Reply signUp(Call c) throws Exception {
        JsonObject u = c.obj("user");
        String email = email(u), password = str(u, "password");
        if (!email.contains("@")) return Reply.fail(BAD_REQUEST, "A valid e-mail address is needed");
        if (password.isEmpty() || !password.equals(str(u, "password_confirmation")))
            return Reply.fail(BAD_REQUEST, "The password and its confirmation must match and not be empty");
        User old = users.get(email);
        if (old != null && old.confirmed) return Reply.fail(TAKEN, email + " is already registered");
        if (old != null) return Reply.fail(UNCONFIRMED, email + " is registered but not confirmed yet");
        User user = new User(email);
        setPassword(user, password);
        String lang = c.header("Accept-Language");
        if (lang != null && !lang.isBlank()) user.locale = lang.trim();
        users.put(email, user);
        sendConfirmation(user);
        return Reply.ok("A confirmation mail was sent to " + email, null);
    }

    /** POST user/confirmation {"user":{email}}: sends the confirmation mail again. */
    synchronized Reply resendConfirmation(Call c) {
        String email = email(c.obj("user"));
        User user = users.get(email);
        if (user == null) return Reply.fail(UNKNOWN_ACCOUNT, "No account for " + email);
        if (user.confirmed) return Reply.fail(ALREADY_CONFIRMED, email + " is already confirmed");
        sendConfirmation(user);
        return Reply.ok("A confirmation mail was sent to " + email, null);
    }

    /** GET user/confirmation?confirmation_token=T: the mail's link. */
    synchronized Reply confirm(Call c) {
        String token = c.query.getOrDefault("confirmation_token", "");
        for (User user : users.values()) {
            if (!token.isEmpty() && token.equals(user.confirmToken)) {
                user.confirmed = true;
                user.confirmToken = null;
                JsonObject extra = new JsonObject();
                extra.addProperty("email", user.email);
                return Reply.ok(user.email + " is confirmed", extra);
            }
        }
        return Reply.fail(BAD_TOKEN, "Unknown or used confirmation token");
    }

    /** POST user/sign_in {"user":{email,password}, "device":{platform, identifier, push_token, model, os_version}} */
    synchronized Reply signIn(Call c) throws Exception {
        if (!c.json().has("user")) {
            String provider = c.header("X-Auth-Service-Provider");
            return Reply.fail(NO_SOCIAL, "Sign-in through " + (provider == null ? "a social provider" : provider) + " is not available here");
        }
        JsonObject u = c.obj("user"), device = c.obj("device");
        String email = email(u), password = str(u, "password");
        User user = users.get(email);
        if (user == null) return Reply.fail(UNKNOWN_ACCOUNT, "No account for " + email);
        if (!user.confirmed && !password.isEmpty() && password.equals(user.confirmToken)) {
            user.confirmed = true;
            user.confirmToken = null;
        } else if (!checkPassword(user, password)) {
            return Reply.fail(WRONG_PASSWORD, "Wrong password for " + email);
        }
        if (!user.confirmed) return Reply.fail(UNCONFIRMED, email + " is not confirmed yet");
        String phoneId = str(device, PHONE_ID_KEY);
        if (phoneId.isEmpty()) return Reply.fail(BAD_REQUEST, "device." + PHONE_ID_KEY + " (the phone id) is missing");
        user.phones.put(phoneId, device.deepCopy());
        String clientId = c.header("X-Client-Id");
        JsonObject extra = new JsonObject();
        extra.addProperty("access_token", tokens.issue(clientId == null ? "" : clientId, email, phoneId));
        extra.add("main", mainArray(user));
        return Reply.ok("Signed in", extra);
    }

    /** POST user/verify (Bearer): is the access token live? */
    synchronized Reply verify(Call c) {
        JsonObject extra = new JsonObject();
        extra.addProperty("username", c.session.email());
        extra.addProperty("device_id", c.session.deviceId());
        extra.addProperty("exp", c.session.exp());
        return Reply.ok("The access token is valid", extra);
    }

    /** PUT user {"user":{email,password,new_password,new_password_confirmation},"device":{identifier}} */
    synchronized Reply changePassword(Call c) throws Exception {
        JsonObject u = c.obj("user");
        User user = users.get(c.session.email());
        if (!email(u).equals(user.email)) return Reply.fail(BAD_REQUEST, "The e-mail is not the signed-in account's");
        if (!checkPassword(user, str(u, "password"))) return Reply.fail(WRONG_PASSWORD, "Wrong password for " + user.email);
        String next = str(u, "new_password");
        if (next.isEmpty() || !next.equals(str(u, "new_password_confirmation")))
            return Reply.fail(BAD_REQUEST, "The new password and its confirmation must match and not be empty");
        setPassword(user, next);
        String phoneId = str(c.obj("device"), PHONE_ID_KEY);
        tokens.revoke(c.session.token());
        JsonObject extra = new JsonObject();
        extra.addProperty("access_token", tokens.issue(c.session.appId(), user.email, phoneId.isEmpty() ? c.session.deviceId() : phoneId));
        return Reply.ok("The password is changed", extra);
    }

    /** POST user/password {"user":{email}}: sends a password-reset mail. */
    synchronized Reply forgetPassword(Call c) {
        String email = email(c.obj("user"));
        User user = users.get(email);
        if (user == null) return Reply.fail(UNKNOWN_ACCOUNT, "No account for " + email);
        if (!user.confirmed) return Reply.fail(UNCONFIRMED, email + " is not confirmed yet");
        user.resetToken = newToken();
        outbox.add(new Mail(email, "reset_password", user.resetToken,
                server.baseUrl() + CloudServer.SITE + "/user/password?reset_password_token=" + user.resetToken, null));
        return Reply.ok("A password-reset mail was sent to " + email, null);
    }

    /** PUT user/password {"user":{reset_password_token,password,password_confirmation}}: the reset mail's form. */
    synchronized Reply resetPassword(Call c) throws Exception {
        JsonObject u = c.obj("user");
        String token = str(u, "reset_password_token"), password = str(u, "password");
        for (User user : users.values()) {
            if (!token.isEmpty() && token.equals(user.resetToken)) {
                if (password.isEmpty() || !password.equals(str(u, "password_confirmation")))
                    return Reply.fail(BAD_REQUEST, "The password and its confirmation must match and not be empty");
                setPassword(user, password);
                user.resetToken = null;
                tokens.revokeAll(user.email);
                return Reply.ok("The password is reset", null);
            }
        }
        return Reply.fail(BAD_TOKEN, "Unknown or used reset token");
    }

    /** POST user/sign_out {"device":{platform, identifier, push_token}}: revokes the token. */
    synchronized Reply signOut(Call c) {
        User user = users.get(c.session.email());
        String phoneId = str(c.obj("device"), PHONE_ID_KEY);
        if (phoneId.isEmpty()) phoneId = c.session.deviceId();
        tokens.revoke(c.session.token());
        tokens.revokeDevice(user.email, phoneId);
        user.phones.remove(phoneId);
        return Reply.ok("Signed out", null);
    }

    /** POST user + X-HTTP-Method-Override: PATCH {"device":{platform, identifier, push_token, model, os_version}} */
    synchronized Reply refreshPushToken(Call c) {
        User user = users.get(c.session.email());
        JsonObject device = c.obj("device");
        String phoneId = str(device, PHONE_ID_KEY);
        if (phoneId.isEmpty()) phoneId = c.session.deviceId();
        JsonObject phone = user.phones.computeIfAbsent(phoneId, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : device.entrySet()) {
            if (!e.getKey().isEmpty()) phone.add(e.getKey(), e.getValue().deepCopy());
        }
        phone.addProperty(PHONE_ID_KEY, phoneId);
        return Reply.ok("The push token is updated", null);
    }

    /** POST user/locale, the locale in Accept-Language. */
    synchronized Reply updateLocale(Call c) {
        String locale = c.header("Accept-Language");
        if (locale == null || locale.isBlank()) return Reply.fail(BAD_REQUEST, "Accept-Language is missing");
        users.get(c.session.email()).locale = locale.trim();
        return Reply.ok("The locale is " + locale.trim(), null);
    }

    /** POST user/fullname {"user":{fullname}} */
    synchronized Reply fullname(Call c) {
        JsonObject u = c.obj("user");
        if (!u.has("fullname")) return Reply.fail(BAD_REQUEST, "user.fullname is missing");
        users.get(c.session.email()).fullname = str(u, "fullname");
        return Reply.ok("The full name is " + str(u, "fullname"), null);
    }

    /** POST user/headshot, a raw JPEG body; answers the image_url it is served at. */
    synchronized Reply headshot(Call c) {
        if (c.body.length < 3 || (c.body[0] & 0xff) != 0xFF || (c.body[1] & 0xff) != 0xD8)
            return Reply.fail(BAD_REQUEST, "The body is not a JPEG image");
        User user = users.get(c.session.email());
        user.headshot = server.putFile(c.body, "image/jpeg", "jpg");
        JsonObject extra = new JsonObject();
        extra.addProperty("image_url", user.headshot);
        return Reply.ok("The headshot is updated", extra);
    }

    /** GET user/main. */
    synchronized Reply main(Call c) {
        User user = users.get(c.session.email());
        JsonObject extra = new JsonObject();
        extra.addProperty("username", user.email);
        extra.add("main", mainArray(user));
        return Reply.ok("", extra);
    }

    /** GET _standin/mail?to=<email>: the mails "sent" to the address (all when to is absent). */
    synchronized Reply mails(Call c) {
        JsonArray list = new JsonArray();
        for (Mail m : mails(c.query.get("to"))) {
            JsonObject o = new JsonObject();
            o.addProperty("to", m.to());
            o.addProperty("kind", m.kind());
            o.addProperty("token", m.token());
            o.addProperty("link", m.link());
            if (m.deepLink() != null) o.addProperty("deep_link", m.deepLink());
            list.add(o);
        }
        JsonObject extra = new JsonObject();
        extra.add("mails", list);
        return Reply.ok("", extra);
    }

    // ---- for tests and later calls ----

    /** Keeps a mail that another call "sends". */
    public synchronized void send(Mail mail) {
        outbox.add(mail);
    }

    public synchronized List<Mail> mails(String to) {
        String email = to == null ? null : to.trim().toLowerCase(Locale.ROOT);
        return outbox.stream().filter(m -> email == null || m.to().equals(email)).toList();
    }

    /** Closes the account (its data goes; tokens already issued are still signed, and answer CLOSED). */
    public synchronized void close(String email) {
        users.remove(email.trim().toLowerCase(Locale.ROOT));
    }

    public synchronized boolean exists(String email) {
        return users.containsKey(email.trim().toLowerCase(Locale.ROOT));
    }

    /** The phones signed in to the account: phone id -> {platform, identifier, push_token, model, os_version}. */
    public synchronized Map<String, JsonObject> phones(String email) {
        User user = users.get(email);
        Map<String, JsonObject> out = new LinkedHashMap<>();
        if (user != null) user.phones.forEach((k, v) -> out.put(k, v.deepCopy()));
        return out;
    }

    /** Adds a notification for the account (counted unread until "read" is true). */
    public synchronized void addNotification(String email, JsonObject notification) {
        User user = users.get(email);
        if (user != null) user.notifications.add(notification.deepCopy());
    }

    public synchronized List<JsonObject> notifications(String email) {
        User user = users.get(email);
        return user == null ? List.of() : new ArrayList<>(user.notifications);
    }

    /** Marks the account's notifications with these ids read. */
    public synchronized void markNotificationsRead(String email, java.util.Collection<String> ids) {
        User user = users.get(email);
        if (user != null) user.notifications.stream().filter(n -> n.has("id") && ids.contains(n.get("id").getAsString()))
                .forEach(n -> n.addProperty("read", true));
    }

    /** Removes the account's notifications with these ids (all when ids is null); returns how many. */
    public synchronized int removeNotifications(String email, java.util.Collection<String> ids) {
        User user = users.get(email);
        if (user == null) return 0;
        int before = user.notifications.size();
        user.notifications.removeIf(n -> ids == null || (n.has("id") && ids.contains(n.get("id").getAsString())));
        return before - user.notifications.size();
    }

    /** {email, fullname, headshot} of the account, or null. */
    public synchronized JsonObject profile(String email) {
        User user = users.get(email);
        if (user == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("email", user.email);
        o.addProperty("fullname", user.fullname == null ? "" : user.fullname);
        o.addProperty("headshot", user.headshot == null ? "" : user.headshot);
        return o;
    }

    /** The `main` array: userinfo, notification, then one entry per device the account holds. */
    public synchronized JsonArray mainArray(String email) {
        return mainArray(users.get(email));
    }

    private JsonArray mainArray(User user) {
        JsonArray main = new JsonArray();
        JsonObject info = new JsonObject();
        info.addProperty("app_name", "userinfo");
        info.addProperty("fullname", user.fullname == null ? "" : user.fullname);
        info.addProperty("headshot", user.headshot == null ? "" : user.headshot);
        if (user.locale != null) info.addProperty("locale", user.locale);
        main.add(info);
        JsonObject notification = new JsonObject();
        notification.addProperty("app_name", "notification");
        notification.addProperty("unread_count", user.notifications.stream()
                .filter(n -> !(n.has("read") && n.get("read").getAsBoolean())).count());
        main.add(notification);
        devices.mainEntries(user.email).forEach(main::add);
        return main;
    }

    // ---- helpers ----

    private void sendConfirmation(User user) {
        user.confirmToken = newToken();
        outbox.add(new Mail(user.email, "confirmation", user.confirmToken,
                server.baseUrl() + CloudServer.SITE + "/user/confirmation?confirmation_token=" + user.confirmToken,
                "tracmo://app/signin/" + URLEncoder.encode(user.email, StandardCharsets.UTF_8) + "/" + user.confirmToken));
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void setPassword(User user, String password) throws Exception {
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.hash = hash(password, user.salt);
    }

    private boolean checkPassword(User user, String password) throws Exception {
        return !password.isEmpty() && MessageDigest.isEqual(user.hash, hash(password, user.salt));
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static String email(JsonObject user) {
        return str(user, "email").trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

/*
 * Stand-in for the product's cloud (a server that can't be had here): the locations that phones
 * send (POST location), kept per target device, and the calls answered from them and
 * the Devices store: the device detail (GET device/{id}) and the 24-hour path log
 * (GET location/{id}).
 *
 * A location's reason_string is HEX(AES/ECB/PKCS7(KEY, "<scaned_at>:<target>:<reason>:<random>")),
 * KEY being the value the app's CloudClient.keyBytes shares with this server; a location whose
 * reason_string does not decode to its own scaned_at, target and reason is refused (41004).
 * PKCS7 and PKCS5 padding are the same for AES's 16-byte blocks, so the JDK's PKCS5Padding decodes it.
 *
 * Pushes: a detail call with force_location_update=1 makes the server ask the phone that last
 * reported the device (or the device itself, when it is a phone) for a fresh location
 * (push type force_location_update {device_id, request_from}); a location sent with push_to
 * (reasons 10 and 12) goes on to that phone (push type latest_location {device_id,
 * last_location_info}). No push service is here: the pushes are kept, by phone id, and
 * takePushes(phoneId) hands them over (a test delivers them to the app as FCM data messages).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Locations {

    /** The reason_string key (blanked in the app's source; one value shared with CloudClient.keyBytes). */
    public static final byte[] KEY = "location-key-16b".getBytes(StandardCharsets.US_ASCII);

    /** The path log covers this span before the call. */
    public static final long PATH_SPAN_MS = 24L * 60 * 60 * 1000;

    /** A push the server would send to a phone: its FCM data (one entry "message" holding the JSON). */
    public record Push(String phoneId, JsonObject data) {}

    private final Tokens tokens;
    private final Devices devices;
    private final Accounts accounts;
    /** target device id -> the locations sent for it, in arrival order. */
    private final Map<String, List<JsonObject>> logs = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();

    Locations(Tokens tokens, Devices devices, Accounts accounts) {
        this.tokens = tokens;
        this.devices = devices;
        this.accounts = accounts;
    }

    /** POST location: keeps a location sent by a phone (signed in or not) for its target. */
    Reply send(Call c) throws Exception {
        String auth = c.header("Authorization");
        if (auth != null && tokens.check(auth) == null) return Reply.status(401, 401, "unknown access token");
        JsonObject body = c.json();
        String target = str(body, "target_device_id");
        String reasonString = str(body, "reason_string");
        if (target.isEmpty() || !body.has("reason_code") || !body.has("scaned_at") || reasonString.isEmpty()) {
            return Reply.fail(Accounts.BAD_REQUEST, "target_device_id, reason_code, scaned_at and reason_string are needed");
        }
        String[] parts = decrypt(reasonString).split(":", -1);
        // The target may hold ':' itself (a phone id with a brand suffix): time first, reason and random last.
        if (parts.length < 4 || !parts[0].equals(str(body, "scaned_at"))
                || !String.join(":", java.util.Arrays.copyOfRange(parts, 1, parts.length - 2)).equals(target)
                || !parts[parts.length - 2].equals(str(body, "reason_code"))) {
            return Reply.fail(Accounts.BAD_REQUEST, "reason_string does not match the location");
        }
        JsonObject entry = body.deepCopy();
        entry.remove("reason_string");
        for (String key : new String[]{"gps_latitude", "gps_longitude"}) {
            try {
                entry.addProperty(key, Double.parseDouble(str(body, key)));
            } catch (NumberFormatException e) {
                return Reply.fail(Accounts.BAD_REQUEST, key + " must be a number");
            }
        }
        if (!entry.has("reason_data") || !entry.get("reason_data").isJsonObject()) entry.add("reason_data", new JsonObject());
        synchronized (this) {
            logs.computeIfAbsent(target, k -> new ArrayList<>()).add(entry);
            String pushTo = str(body, "push_to");
            if (!pushTo.isEmpty()) {
                JsonObject push = new JsonObject();
                push.addProperty("type", "latest_location");
                push.addProperty("device_id", target);
                push.addProperty("last_location_info", entry.toString());
                pushes.add(new Push(pushTo, message(push)));
            }
        }
        JsonObject info = new JsonObject();
        info.add("last_location_info", entry.deepCopy());
        devices.update(target, info);
        return Reply.ok("The location is kept", null);
    }

    /** GET device/{id}[?force_location_update=1&request_from=PHONE]: the device's detail. */
    Reply detail(Call c) {
        String id = c.param("id");
        JsonObject sharing = sharing(c.session.email(), id);
        if (sharing == null) return Reply.fail(503, "no such device on this account");
        JsonObject device = devices.get(id);
        JsonObject latest = latest(id);
        JsonObject out = device.deepCopy();
        out.remove("last_location_info");
        out.addProperty("photo", str(device, "photo"));
        if (device.has("firmware") && device.get("firmware").isJsonObject()) {
            out.addProperty("firmware_version", str(device.getAsJsonObject("firmware"), "version"));
        }
        if (!out.has("crowd_search_status")) out.addProperty("crowd_search_status", "none");
        out.add("sharing", sharing);
        if (latest != null) out.add("latest_location_log", latest);
        if ("1".equals(c.query.get("force_location_update"))) {
            String phone = latest != null && !str(latest, "sender_device_id").isEmpty()
                    ? str(latest, "sender_device_id") : id;
            JsonObject push = new JsonObject();
            push.addProperty("type", "force_location_update");
            push.addProperty("device_id", id);
            push.addProperty("request_from", c.query.getOrDefault("request_from", ""));
            synchronized (this) {
                pushes.add(new Push(phone, message(push)));
            }
        }
        return Reply.ok("", out);
    }

    /** GET location/{id}: the device's locations of the last 24 hours, oldest first. */
    Reply pathLog(Call c) {
        String id = c.param("id");
        if (sharing(c.session.email(), id) == null) return Reply.fail(503, "no such device on this account");
        long from = System.currentTimeMillis() - PATH_SPAN_MS;
        JsonArray list = new JsonArray();
        synchronized (this) {
            logs.getOrDefault(id, List.of()).stream()
                    .filter(e -> e.get("scaned_at").getAsLong() >= from)
                    .sorted(Comparator.comparingLong(e -> e.get("scaned_at").getAsLong()))
                    .forEach(e -> list.add(e.deepCopy()));
        }
        JsonObject extra = new JsonObject();
        extra.add("location_logs", list);
        return Reply.ok("", extra);
    }

    // ---- for tests and later calls ----

    /** The locations kept for a device, in arrival order (copies). */
    public synchronized List<JsonObject> logs(String deviceId) {
        List<JsonObject> out = new ArrayList<>();
        logs.getOrDefault(deviceId, List.of()).forEach(e -> out.add(e.deepCopy()));
        return out;
    }

    /** Hands over (and forgets) the pushes waiting for a phone. */
    public synchronized List<Push> takePushes(String phoneId) {
        List<Push> out = pushes.stream().filter(p -> p.phoneId().equals(phoneId)).toList();
        pushes.removeAll(out);
        return out;
    }

    // ---- helpers ----

    /** The newest location (by scaned_at) kept for the device, else the one its record holds. */
    private synchronized JsonObject latest(String id) {
        JsonObject newest = logs.getOrDefault(id, List.of()).stream()
                .max(Comparator.comparingLong(e -> e.get("scaned_at").getAsLong())).orElse(null);
        if (newest != null) return newest.deepCopy();
        JsonObject device = devices.get(id);
        JsonElement info = device == null ? null : device.get("last_location_info");
        return info != null && info.isJsonObject() ? info.getAsJsonObject().deepCopy() : null;
    }

    /** The detail's sharing object for the account, or null when it neither owns nor shares the device. */
    private JsonObject sharing(String email, String id) {
        for (JsonObject entry : devices.mainEntries(email)) {
            if (!id.equals(str(entry, "device_id"))) continue;
            JsonObject sharing = entry.getAsJsonObject("sharing").deepCopy();
            sharing.addProperty("original_name", str(entry, "name"));
            String whom = "shared_from".equals(str(sharing, "status")) ? devices.owner(id)
                    : devices.sharedWith(id).keySet().stream().findFirst().orElse("");
            sharing.addProperty("whom_email", whom);
            JsonObject profile = accounts.profile(whom);
            sharing.addProperty("whom_fullname", profile == null ? "" : profile.get("fullname").getAsString());
            return sharing;
        }
        return null;
    }

    private static JsonObject message(JsonObject push) {
        JsonObject data = new JsonObject();
        data.addProperty("message", push.toString());
        return data;
    }

    private static String decrypt(String hex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}

/*
 * Stand-in for the product's cloud (a server that can't be had here): the calls of the device
 * settings and information screens, done on
 * the Devices store so that /user/main lists the changes.
 *
 * - POST device/name, device/category {"device":{"identifier":id, <field>:value}} (CloudClient
 *   updateDeviceContent puts the field name in the path and the id under the phone id key).
 * - POST device/photo/{id}: JSON {"device":{"photo":url}} (a preset icon) or a raw JPEG (kept and
 *   served under files/); answers the photo URL.
 * - POST device/trackable {"device":{"identifier":id,"trackable":bool}}: a phone joins the
 *   account's devices ("mobile") or leaves them.
 * - DELETE device {"device_id"}: deactivates a tag: it leaves the account and a "deactivation"
 *   mail goes to the account. DELETE m1 {"device_id"}: removes an M1 beacon (POST m1 adds one).
 * - POST device/adv {"sync_config":[{device_id, adv_settings, update_time}]}: keeps the newer
 *   alert settings of each device as its sync_config.
 * - POST device/battery {"device":{"id","capacity"}}: the battery level and its time.
 * - POST reportlog {"report_log":[...]}: keeps each upload of diagnostic logs (reports(email)).
 * Only the owner may change or remove a device (code 41020 otherwise; 41021 unknown device).
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class DeviceSettings {

    public static final int NOT_OWNER = 41020, UNKNOWN_DEVICE = 41021, BAD_REQUEST = 41004;

    private final CloudServer server;
    private final Devices devices;
    private final Accounts accounts;
    /** account -> report uploads received, each the list of its logs. */
    private final Map<String, List<JsonArray>> reports = new LinkedHashMap<>();

    public DeviceSettings(CloudServer server) {
        this.server = server;
        this.devices = server.devices();
        this.accounts = server.accounts();
        server.api("POST", "device/name", true, c -> content(c, "name"));
        server.api("POST", "device/category", true, c -> content(c, "category"));
        server.api("POST", "device/photo/{id}", true, this::photo);
        server.api("POST", "device/trackable", true, this::trackable);
        server.api("DELETE", "device", true, this::deactivate);
        server.api("DELETE", "m1", true, this::removeM1);
        server.api("POST", "device/adv", true, this::adv);
        server.api("POST", "device/battery", true, this::battery);
        server.api("POST", "reportlog", true, this::reportLog);
    }

    /** The report uploads the account has sent, each the list of its logs. */
    public synchronized List<JsonArray> reports(String email) {
        return new ArrayList<>(reports.getOrDefault(email, List.of()));
    }

    private Reply owned(Call c, String id) {
        if (id.isEmpty() || devices.get(id) == null) return Reply.fail(UNKNOWN_DEVICE, "No device " + id);
        if (!c.session.email().equals(devices.owner(id))) return Reply.fail(NOT_OWNER, "Only the owner can change " + id);
        return null;
    }

    private Reply content(Call c, String field) {
        JsonObject d = c.obj("device");
        String id = str(d, Accounts.PHONE_ID_KEY);
        Reply refused = owned(c, id);
        if (refused != null) return refused;
        String value = str(d, field).trim();
        if (value.isEmpty()) return Reply.fail(BAD_REQUEST, "The " + field + " must not be empty");
        JsonObject fields = new JsonObject();
        fields.addProperty(field, value);
        devices.update(id, fields);
        return Reply.ok("The " + field + " is updated", null);
    }

    private Reply photo(Call c) {
        String id = c.param("id");
        Reply refused = owned(c, id);
        if (refused != null) return refused;
        String type = c.header("Content-Type");
        String url;
        if (type != null && type.startsWith("image/")) {
            if (c.body.length == 0) return Reply.fail(BAD_REQUEST, "The photo is empty");
            url = server.putFile(c.body, "image/jpeg", "jpg");
        } else {
            url = str(c.obj("device"), "photo");
            if (url.isEmpty()) return Reply.fail(BAD_REQUEST, "No photo given");
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("photo", url);
        devices.update(id, fields);
        JsonObject extra = new JsonObject();
        extra.addProperty("photo", url);
        return Reply.ok("The photo is updated", extra);
    }

    private Reply trackable(Call c) {
        JsonObject d = c.obj("device");
        String id = str(d, Accounts.PHONE_ID_KEY);
        if (id.isEmpty() || !d.has("trackable")) return Reply.fail(BAD_REQUEST, "identifier and trackable are needed");
        if (d.get("trackable").getAsBoolean()) {
            JsonObject fields = new JsonObject();
            fields.addProperty("device_id", id);
            if (devices.get(id) == null) fields.addProperty("app_name", "mobile");
            if (devices.addDevice(c.session.email(), fields) == null) return Reply.fail(NOT_OWNER, id + " belongs to another account");
            return Reply.ok("The phone is trackable", null);
        }
        Reply refused = owned(c, id);
        if (refused != null) return refused;
        devices.remove(id);
        return Reply.ok("The phone is no longer trackable", null);
    }

    private Reply deactivate(Call c) {
        String id = str(c.json(), "device_id");
        Reply refused = owned(c, id);
        if (refused != null) return refused;
        devices.remove(id);
        accounts.send(new Accounts.Mail(c.session.email(), "deactivation", id, null, null));
        return Reply.ok(id + " is deactivated", null);
    }

    private Reply removeM1(Call c) {
        String id = str(c.json(), "device_id");
        Reply refused = owned(c, id);
        if (refused != null) {
            // deleteM1's callers read a failure's text from "message"
            JsonObject o = new JsonObject();
            o.addProperty("result", false);
            o.addProperty("message", id.isEmpty() || devices.get(id) == null ? "No device " + id : "Only the owner can remove " + id);
            return Reply.json(200, o);
        }
        devices.remove(id);
        return Reply.ok(id + " is removed", null);
    }

    private Reply adv(Call c) {
        JsonElement list = c.json().get("sync_config");
        if (list == null || !list.isJsonArray()) return Reply.fail(BAD_REQUEST, "sync_config is needed");
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            String id = str(s, "device_id");
            Reply refused = owned(c, id);
            if (refused != null) return refused;
            String adv = str(s, "adv_settings");
            if (!adv.matches("[0-9A-Fa-f]{8}")) return Reply.fail(BAD_REQUEST, "adv_settings must be 4 hex bytes");
            long time = s.has("update_time") ? s.get("update_time").getAsLong() : System.currentTimeMillis();
            JsonObject held = devices.get(id).getAsJsonObject("sync_config");
            if (held != null && held.has("update_time") && held.get("update_time").getAsLong() > time) continue;
            JsonObject config = new JsonObject();
            config.addProperty("adv_settings", adv.toUpperCase());
            config.addProperty("update_time", time);
            JsonObject fields = new JsonObject();
            fields.add("sync_config", config);
            devices.update(id, fields);
        }
        return Reply.ok("The settings are saved", null);
    }

    private Reply battery(Call c) {
        JsonObject d = c.obj("device");
        String id = str(d, "id");
        Reply refused = owned(c, id);
        if (refused != null) return refused;
        if (!d.has("capacity")) return Reply.fail(BAD_REQUEST, "capacity is needed");
        JsonObject battery = new JsonObject();
        battery.addProperty("capacity", String.valueOf(d.get("capacity").getAsInt()));
        battery.addProperty("update_time", String.valueOf(System.currentTimeMillis()));
        JsonObject fields = new JsonObject();
        fields.add("battery", battery);
        devices.update(id, fields);
        return Reply.ok("The battery level is saved", null);
    }

    private synchronized Reply reportLog(Call c) {
        JsonElement logs = c.json().get("report_log");
        if (logs == null || !logs.isJsonArray()) return Reply.fail(BAD_REQUEST, "report_log is needed");
        reports.computeIfAbsent(c.session.email(), k -> new ArrayList<>()).add(logs.getAsJsonArray().deepCopy());
        return Reply.ok(logs.getAsJsonArray().size() + " logs received", null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

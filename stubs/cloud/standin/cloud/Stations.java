/*
 * Stand-in for the product's cloud (a server that can't be had here): the Stations ("T4") each
 * account holds and their calls (Station/services/*): list, check-bind and
 * bind, the config PATCH (location, name, indoor map and pin), indoor-map and photo uploads, and
 * unassign. A Station is kept as the T4Info JSON the app reads (data/T4Info.kt); its id is
 * "T4-" + its MAC's 12 hex digits. A Station reports itself when it comes online over Wi-Fi
 * (online(...), called by whatever stands in for the Station), which sets lastseen_time and network.
 *
 * Envelope codes: 200 done (the Station calls check code == 200); 42001 bound to another account;
 * 42002 unknown Station; 42003 bad request.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Stations {

    public static final int DONE = 200, BOUND_ELSEWHERE = 42001, UNKNOWN = 42002, BAD_REQUEST = 42003;

    private final CloudServer server;
    /** t4_id -> T4Info fields; owners apart. */
    private final Map<String, JsonObject> byId = new LinkedHashMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();
    /** What a Station last reported of itself (t4_id -> lastseen_time, network, firmware_version). */
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();

    Stations(CloudServer server) {
        this.server = server;
        server.api("GET", "station/main", true, this::main);
        server.api("POST", "station/device", true, this::bind);
        server.api("PATCH", "station/device/config", true, this::config);
        server.api("POST", "station/device/map/{t4}", true, this::map);
        server.api("POST", "station/device/photo/{t4}", true, this::photo);
        server.api("DELETE", "station/device", true, this::unassign);
    }

    /** "AA:BB:CC:DD:EE:FF" or "aabbccddeeff" -> "T4-AABBCCDDEEFF". */
    public static String idOf(String mac) {
        return "T4-" + mac.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** A Station tells the cloud it is online on a network (what it does once it has joined Wi-Fi). */
    public synchronized void online(String mac, String ssid, String bssid, int rssi, String ipv4, String firmware) {
        JsonObject network = new JsonObject();
        network.addProperty("ipv4", ipv4);
        network.addProperty("SSID", ssid);
        network.addProperty("BSSID", bssid);
        network.addProperty("rssi", rssi);
        JsonObject r = new JsonObject();
        r.addProperty("lastseen_time", System.currentTimeMillis() / 1000);
        r.add("network", network);
        r.addProperty("firmware_version", firmware);
        String id = idOf(mac);
        reports.put(id, r);
        JsonObject t4 = byId.get(id);
        if (t4 != null) merge(t4, r);
    }

    /** A copy of a held Station's fields, or null. */
    public synchronized JsonObject get(String t4Id) {
        JsonObject t4 = byId.get(t4Id);
        return t4 == null ? null : t4.deepCopy();
    }

    /** The account's Stations named ("ALL" or one t4_id) installed firmware: they report the version they now run. */
    public synchronized void reportFirmware(String account, String target, String version) {
        for (Map.Entry<String, String> e : owners.entrySet()) {
            if (!e.getValue().equals(account) || !(target.equals("ALL") || target.equals(e.getKey()))) continue;
            reports.computeIfAbsent(e.getKey(), k -> new JsonObject()).addProperty("firmware_version", version);
            byId.get(e.getKey()).addProperty("firmware_version", version);
        }
    }

    /** The account holding the Station, or null. */
    public synchronized String owner(String t4Id) {
        return owners.get(t4Id);
    }

    // ---- calls ----

    /** GET station/main: {result, code, t4_list:[T4Info]} of the caller's Stations. */
    synchronized Reply main(Call c) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : byId.entrySet()) {
            if (c.session.email().equals(owners.get(e.getKey()))) list.add(e.getValue().deepCopy());
        }
        JsonObject extra = new JsonObject();
        extra.add("t4_list", list);
        return done("", extra);
    }

    /**
     * POST station/device: with "bind_check" true, whether the caller may bind the MAC; without it,
     * binds the Station {mac_address, gps_latitude, gps_longitude, t4_name, Address} to the caller
     * (binding again keeps the Station's indoor map and photo).
     */
    synchronized Reply bind(Call c) {
        JsonObject b = c.json();
        String mac = str(b, "mac_address");
        if (mac.replace(":", "").length() != 12) return Reply.fail(BAD_REQUEST, "mac_address is missing or not a MAC");
        String id = idOf(mac);
        String owner = owners.get(id);
        if (owner != null && !owner.equals(c.session.email()))
            return Reply.fail(BOUND_ELSEWHERE, "This Station is bound to another account");
        if (b.has("bind_check") && b.get("bind_check").getAsBoolean()) return done("The Station can be bound", null);

        JsonObject t4 = byId.computeIfAbsent(id, k -> blank(k, mac));
        t4.addProperty("t4_name", str(b, "t4_name").isEmpty() ? "Station" : str(b, "t4_name"));
        t4.addProperty("gps_latitude", num(b, "gps_latitude"));
        t4.addProperty("gps_longitude", num(b, "gps_longitude"));
        t4.addProperty("address", str(b, "Address"));
        t4.addProperty("user_id", c.session.email());
        t4.addProperty("bind_time", System.currentTimeMillis() / 1000);
        JsonObject report = reports.get(id);
        if (report != null) merge(t4, report);
        owners.put(id, c.session.email());
        JsonObject extra = new JsonObject();
        extra.addProperty("t4_id", id);
        return done("The Station is bound", extra);
    }

    /** PATCH station/device/config {t4_id, and any of address, gps_*, t4_name, map_id, indoor_X, indoor_Y}. */
    synchronized Reply config(Call c) {
        JsonObject b = c.json();
        JsonObject t4 = held(c, str(b, "t4_id"));
        if (t4 == null) return Reply.fail(UNKNOWN, "No such Station on this account");
        if (b.has("t4_name") && str(b, "t4_name").trim().isEmpty()) return Reply.fail(BAD_REQUEST, "t4_name is empty");
        for (String key : new String[] {"address", "t4_name", "map_id"}) {
            if (b.has(key)) t4.addProperty(key, str(b, key));
        }
        for (String key : new String[] {"gps_latitude", "gps_longitude"}) {
            if (b.has(key)) t4.addProperty(key, num(b, key));
        }
        for (String key : new String[] {"indoor_X", "indoor_Y"}) {
            if (b.has(key)) t4.addProperty(key, (int) num(b, key));
        }
        t4.addProperty("config_time", System.currentTimeMillis() / 1000);
        return done("The Station is updated", null);
    }

    /** POST station/device/map/{t4}?indoor_x=&indoor_y=, a raw JPEG: the new indoor map and the pin on it. */
    synchronized Reply map(Call c) {
        JsonObject t4 = held(c, c.param("t4"));
        if (t4 == null) return Reply.fail(UNKNOWN, "No such Station on this account");
        if (!isJpeg(c.body)) return Reply.fail(BAD_REQUEST, "The body is not a JPEG image");
        String url = server.putFile(c.body, "image/jpeg", "jpg");
        t4.addProperty("map_id", url);
        t4.addProperty("indoor_X", Integer.parseInt(c.query.getOrDefault("indoor_x", "-1000")));
        t4.addProperty("indoor_Y", Integer.parseInt(c.query.getOrDefault("indoor_y", "-1000")));
        JsonObject extra = new JsonObject();
        extra.addProperty("map_id", url);
        return done("The indoor map is uploaded", extra);
    }

    /** POST station/device/photo/{t4}, a raw JPEG. */
    synchronized Reply photo(Call c) {
        JsonObject t4 = held(c, c.param("t4"));
        if (t4 == null) return Reply.fail(UNKNOWN, "No such Station on this account");
        if (!isJpeg(c.body)) return Reply.fail(BAD_REQUEST, "The body is not a JPEG image");
        String url = server.putFile(c.body, "image/jpeg", "jpg");
        t4.addProperty("photo", url);
        JsonObject extra = new JsonObject();
        extra.addProperty("photo", url);
        return done("The photo is uploaded", extra);
    }

    /** DELETE station/device {t4_id}: the Station leaves the account. */
    synchronized Reply unassign(Call c) {
        String id = str(c.json(), "t4_id");
        if (held(c, id) == null) return Reply.fail(UNKNOWN, "No such Station on this account");
        byId.remove(id);
        owners.remove(id);
        return done("The Station is removed", null);
    }

    // ---- helpers ----

    private JsonObject held(Call c, String t4Id) {
        return t4Id != null && c.session.email().equals(owners.get(t4Id)) ? byId.get(t4Id) : null;
    }

    /** Every key the app's T4Info reads, with empty values until the Station or the owner sets them. */
    private static JsonObject blank(String id, String mac) {
        JsonObject t4 = new JsonObject();
        t4.addProperty("t4_id", id);
        t4.addProperty("mac_address", mac.toUpperCase(Locale.ROOT));
        t4.addProperty("gps_latitude", 0.0);
        t4.addProperty("gps_longitude", 0.0);
        t4.addProperty("indoor_X", -1000);
        t4.addProperty("indoor_Y", -1000);
        t4.addProperty("user_id", "");
        t4.addProperty("address", "");
        t4.addProperty("desc", "");
        t4.addProperty("t4_name", "Station");
        t4.addProperty("bind_time", 0);
        t4.addProperty("map_id", "");
        JsonObject status = new JsonObject();
        status.addProperty("status_code", 0);
        status.addProperty("error_code", 0);
        status.addProperty("error_msg", "");
        t4.add("status", status);
        t4.addProperty("config_time", 0);
        t4.addProperty("lastseen_time", 0);
        JsonObject parm = new JsonObject();
        parm.addProperty("disconnect_timer", 0);
        parm.addProperty("stay_timer", 0);
        parm.addProperty("rssi_filter", 0);
        parm.addProperty("rssi_collector", false);
        parm.addProperty("third_party_scan", false);
        t4.add("t4_parm", parm);
        t4.add("notify_type", new JsonArray());
        JsonObject network = new JsonObject();
        network.addProperty("ipv4", "");
        network.addProperty("SSID", "");
        network.addProperty("BSSID", "");
        network.addProperty("rssi", 0);
        t4.add("network", network);
        t4.add("mqtt_id", new JsonObject());
        t4.addProperty("photo", "");
        t4.addProperty("firmware_version", "");
        return t4;
    }

    private static void merge(JsonObject into, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) into.add(e.getKey(), e.getValue().deepCopy());
    }

    private static Reply done(String info, JsonObject extra) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.addProperty("code", DONE);
        o.addProperty("info", info);
        if (extra != null) merge(o, extra);
        return Reply.json(200, o);
    }

    private static boolean isJpeg(byte[] body) {
        return body.length > 3 && (body[0] & 0xff) == 0xFF && (body[1] & 0xff) == 0xD8;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s.isEmpty() ? 0.0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}

/*
 * Stand-in for the product's cloud (a server that can't be had here): adding devices to an
 * account, done on the Devices store so that /user/main
 * lists what was added.
 *
 * - POST device (CheckG3BindService) {device_id, mac_address, device_mode, bind_check?, firmware?}:
 *   with bind_check, whether the caller may add the tracker, and the assign value it is to get
 *   (assign_parm); without, adds it ("tracmo") with that mode, MAC and firmware, and answers its
 *   default_name, photo and color_code.
 * - PUT device (ChangeG3BindService), same body: the same for a tracker the caller already holds
 *   (a change of mode, firmware or power); without bind_check it stores the mode and firmware.
 *   The assign value is 01 in modes 0, 3 and 13; modes 11 and 12 (Station-assisted) get a value of
 *   their own, 02..FE, kept while the tracker stays in them. A check reserves the value the later
 *   bind stores, so the tracker and the cloud agree.
 * - POST ota/g3 {device_id, fw_version}: the newest firmware for it (new_version, image_url); a
 *   tracker is up to date until a test publishes newer firmware (publishFirmware).
 * - GET m1?page=N: the M1 beacons the caller's Stations found in their last m1scan, 10 a page
 *   (M1List [{device_id, t4_name, name, scanned_at, Macaddress}], nextPage while more follow).
 * - POST m1 {device_id, name}: adds an M1 beacon ("M1") to the caller.
 * - POST station/device/remotecmd {t4_id ("ALL" or one), ctrl:[{cmd, duration}]}: commands to
 *   the caller's Stations; "m1scan" makes them report the beacons near them (placeBeacon); "ota"
 *   makes them install published Station firmware (Firmware).
 * Codes: 0 done; 41030 bound to another account; 41031 not on this account; 41004 bad request.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Pairing {

    public static final int BOUND_ELSEWHERE = 41030, NOT_HELD = 41031, BAD_REQUEST = 41004;
    private static final int PAGE_SIZE = 10;

    /** A beacon near a Station: what the Station reports when it scans. */
    private record Beacon(String t4Id, String mac, String name) {}

    private final CloudServer server;
    private final Devices devices;
    /** device_id -> color code ("g3" Cubitag, "g3s_..." Leaf), as the factory made it. */
    private final Map<String, String> made = new LinkedHashMap<>();
    /** device_id -> {mode, assign} a bind check reserved. */
    private final Map<String, int[]> reserved = new LinkedHashMap<>();
    private int nextAssign = 0x02;
    private String firmwareVersion;
    private String firmwareUrl = "";
    private final List<Beacon> beacons = new ArrayList<>();
    /** t4_id -> (mac -> last scan entry). */
    private final Map<String, Map<String, JsonObject>> found = new LinkedHashMap<>();

    Pairing(CloudServer server) {
        this.server = server;
        this.devices = server.devices();
        server.api("POST", "device", true, c -> bind(c, false));
        server.api("PUT", "device", true, c -> bind(c, true));
        server.api("POST", "ota/g3", true, this::ota);
        server.api("GET", "m1", true, this::m1List);
        server.api("POST", "m1", true, this::bindM1);
        server.api("POST", "station/device/remotecmd", true, this::remoteCommand);
    }

    // ---- what tests (and the other stand-ins) set ----

    /** The tracker's product as the factory recorded it: its color code ("g3", "g3s_green" ...). */
    public synchronized void manufacture(String deviceId, String colorCode) {
        made.put(deviceId.toUpperCase(Locale.ROOT), colorCode);
    }

    /** Newer tracker firmware is out: ota/g3 answers it to trackers on another version. */
    public synchronized void publishFirmware(String version, byte[] image) {
        firmwareVersion = version;
        firmwareUrl = image == null ? "" : server.putFile(image, "application/octet-stream", "bin");
    }

    /** A beacon (M1) lies near the Station t4Id; the Station reports it when told to scan. */
    public synchronized void placeBeacon(String t4Id, String mac, String name) {
        beacons.add(new Beacon(t4Id, mac.toUpperCase(Locale.ROOT), name));
    }

    // ---- trackers ----

    private synchronized Reply bind(Call c, boolean change) {
        JsonObject b = c.json();
        String id = str(b, "device_id").toUpperCase(Locale.ROOT);
        String mac = str(b, "mac_address");
        if (!id.matches("[0-9A-F]{8}") || mac.replace(":", "").length() != 12 || !b.has("device_mode")) {
            return Reply.fail(BAD_REQUEST, "device_id, mac_address and device_mode are needed");
        }
        int mode = b.get("device_mode").getAsInt();
        String me = c.session.email();
        String owner = devices.owner(id);
        if (owner != null && !owner.equals(me)) return Reply.fail(BOUND_ELSEWHERE, "This tracker is added to another account");
        if (change && owner == null) return Reply.fail(NOT_HELD, "This tracker is not on your account");
        boolean check = b.has("bind_check") && b.get("bind_check").getAsBoolean();
        int assign = assignFor(id, mode, check);

        JsonObject extra = new JsonObject();
        extra.addProperty("assign_parm", assign);
        if (check) return Reply.ok("The tracker can be added", extra);

        JsonObject held = devices.get(id);
        String colorCode = held != null && held.has("color_code") ? held.get("color_code").getAsString() : made.getOrDefault(id, "g3");
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        fields.addProperty("mac_address", mac.toUpperCase(Locale.ROOT));
        fields.addProperty("device_mode", mode);
        fields.addProperty("assign_parm", assign);
        fields.addProperty("color_code", colorCode);
        if (held == null) {
            fields.addProperty("app_name", "tracmo");
            fields.addProperty("name", defaultName(me, colorCode));
            fields.addProperty("photo", "");
        }
        if (b.has("firmware") && b.get("firmware").isJsonObject()) {
            JsonObject fw = b.getAsJsonObject("firmware").deepCopy();
            String version = str(fw, "version");
            fw.addProperty("new_version", newest(version));
            fw.addProperty("image_url", newest(version).equals(version) ? "" : firmwareUrl);
            fields.add("firmware", fw);
        }
        JsonObject stored = devices.addDevice(me, fields);
        reserved.remove(id);
        extra.addProperty("default_name", str(stored, "name"));
        extra.addProperty("photo", str(stored, "photo"));
        extra.addProperty("color_code", colorCode);
        return Reply.ok(change ? "The tracker is changed" : "The tracker is added", extra);
    }

    /** 01 outside the Station-assisted modes; there, the tracker's own value (kept or new). */
    private int assignFor(String id, int mode, boolean check) {
        if (mode != 11 && mode != 12) return 1;
        int[] r = reserved.get(id);
        if (r != null && (r[0] == 11 || r[0] == 12)) return r[1];
        JsonObject held = devices.get(id);
        if (held != null && held.has("assign_parm") && held.has("device_mode")) {
            int heldMode = held.get("device_mode").getAsInt();
            if (heldMode == 11 || heldMode == 12) return held.get("assign_parm").getAsInt();
        }
        int assign = nextAssign;
        nextAssign = nextAssign >= 0xFE ? 0x02 : nextAssign + 1;
        if (check) reserved.put(id, new int[]{mode, assign});
        return assign;
    }

    private String defaultName(String account, String colorCode) {
        String base = colorCode.startsWith("g3s_") ? "Leaf" : "Tracmo";
        List<String> names = new ArrayList<>();
        for (JsonObject d : devices.mainEntries(account)) {
            if (d.has("name")) names.add(d.get("name").getAsString());
        }
        String name = base;
        for (int n = 2; names.contains(name); n++) name = base + " " + n;
        return name;
    }

    private synchronized Reply ota(Call c) {
        String id = str(c.json(), "device_id").toUpperCase(Locale.ROOT);
        String version = str(c.json(), "fw_version");
        if (id.isEmpty() || version.isEmpty()) return Reply.fail(BAD_REQUEST, "device_id and fw_version are needed");
        String newest = newest(version);
        String url = newest.equals(version) ? "" : firmwareUrl;
        JsonObject held = devices.get(id);
        if (held != null && c.session.email().equals(devices.owner(id))) {
            JsonObject fw = held.has("firmware") && held.get("firmware").isJsonObject() ? held.getAsJsonObject("firmware") : new JsonObject();
            fw.addProperty("version", version);
            fw.addProperty("new_version", newest);
            fw.addProperty("image_url", url);
            JsonObject fields = new JsonObject();
            fields.add("firmware", fw);
            devices.update(id, fields);
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("new_version", newest);
        extra.addProperty("image_url", url);
        return Reply.ok("", extra);
    }

    /** The published version when it is newer than this one, else this one. */
    private String newest(String version) {
        return firmwareVersion != null && compare(firmwareVersion, version) > 0 ? firmwareVersion : version;
    }

    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- M1 beacons ----

    private synchronized Reply remoteCommand(Call c) {
        JsonObject b = c.json();
        String target = str(b, "t4_id");
        JsonElement ctrl = b.get("ctrl");
        if (target.isEmpty() || ctrl == null || !ctrl.isJsonArray()) return Reply.fail(BAD_REQUEST, "t4_id and ctrl are needed");
        String me = c.session.email();
        for (JsonElement e : ctrl.getAsJsonArray()) {
            if ("ota".equals(str(e.getAsJsonObject(), "cmd"))) server.firmware().stationOta(me, target);
            if (!"m1scan".equals(str(e.getAsJsonObject(), "cmd"))) continue;
            long now = System.currentTimeMillis();
            for (Beacon beacon : beacons) {
                if (!me.equals(server.stations().owner(beacon.t4Id()))) continue;
                if (!target.equals("ALL") && !target.equals(beacon.t4Id())) continue;
                JsonObject t4 = server.stations().get(beacon.t4Id());
                JsonObject entry = new JsonObject();
                entry.addProperty("device_id", beacon.mac());
                entry.addProperty("t4_name", t4 != null && t4.has("t4_name") ? t4.get("t4_name").getAsString() : "Station");
                entry.addProperty("name", beacon.name());
                entry.addProperty("scanned_at", String.valueOf(now));
                entry.addProperty("Macaddress", beacon.mac());
                found.computeIfAbsent(beacon.t4Id(), k -> new LinkedHashMap<>()).put(beacon.mac(), entry);
            }
        }
        return Reply.ok("The command is sent", null);
    }

    private synchronized Reply m1List(Call c) {
        int page;
        try {
            page = Integer.parseInt(c.query.getOrDefault("page", "0"));
        } catch (NumberFormatException e) {
            return Reply.fail(BAD_REQUEST, "page must be a number");
        }
        List<JsonObject> all = new ArrayList<>();
        for (Map.Entry<String, Map<String, JsonObject>> e : found.entrySet()) {
            if (c.session.email().equals(server.stations().owner(e.getKey()))) all.addAll(e.getValue().values());
        }
        JsonArray list = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) list.add(all.get(i).deepCopy());
        JsonObject extra = new JsonObject();
        extra.add("M1List", list);
        if ((page + 1) * PAGE_SIZE < all.size()) extra.addProperty("nextPage", String.valueOf(page + 1));
        return Reply.ok("", extra);
    }

    private synchronized Reply bindM1(Call c) {
        String id = str(c.json(), "device_id").toUpperCase(Locale.ROOT);
        String name = str(c.json(), "name").trim();
        if (id.replace(":", "").length() != 12 || name.isEmpty()) return m1Fail(BAD_REQUEST, "device_id and name are needed");
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", id);
        if (devices.get(id) == null) fields.addProperty("app_name", "M1");
        fields.addProperty("name", name);
        fields.addProperty("mac_address", id);
        if (devices.addDevice(c.session.email(), fields) == null) return m1Fail(BOUND_ELSEWHERE, "This item is added to another account");
        JsonObject extra = new JsonObject();
        extra.addProperty("message", "The item is added");
        return Reply.ok("The item is added", extra);
    }

    /** bindM1's callers read a failure's text from "message". */
    private static Reply m1Fail(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("code", code);
        o.addProperty("info", text);
        o.addProperty("message", text);
        return Reply.json(200, o);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

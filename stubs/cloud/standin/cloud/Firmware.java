/*
 * Stand-in for the product's cloud (a server that can't be had here): firmware updates. Tracker
 * images and their ota/g3 answers are Pairing's (publishFirmware).
 *
 * - POST ota {device_id, device_type ("t4"), check_on_cloud, notify_user}: the newest firmware for
 *   the caller's Station (new_version): the published Station firmware when there is one, else the
 *   version the Station runs.
 * - PUT device/firmware/{id} {firmware{version, update_time}}: the version a tracker of the caller
 *   now runs (after an update); new_version and image_url stay.
 * - The Station command "ota" (POST station/device/remotecmd, routed by Pairing): the caller's
 *   Stations it names install the published Station firmware and report the new version.
 * Codes: 0 done; trackers 41004 bad request, 41031 not on this account; Stations 42003, 42002.
 */
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Firmware {

    private final CloudServer server;
    private String stationVersion;

    Firmware(CloudServer server) {
        this.server = server;
        server.api("POST", "ota", true, this::check);
        server.api("PUT", "device/firmware/{id}", true, this::trackerVersion);
    }

    /** Newer Station firmware is out: Stations told "ota" install it. */
    public synchronized void publishStationFirmware(String version) {
        stationVersion = version;
    }

    /** The Stations the account holds that the command names ("ALL" or one t4_id) update. */
    synchronized void stationOta(String account, String target) {
        if (stationVersion != null) server.stations().reportFirmware(account, target, stationVersion);
    }

    private synchronized Reply check(Call c) {
        String id = str(c.json(), "device_id");
        if (id.isEmpty() || !"t4".equals(str(c.json(), "device_type"))) return Reply.fail(Stations.BAD_REQUEST, "device_id and device_type t4 are needed");
        JsonObject t4 = server.stations().get(id);
        if (t4 == null || !c.session.email().equals(server.stations().owner(id))) return Reply.fail(Stations.UNKNOWN, "This Station is not on your account");
        JsonObject extra = new JsonObject();
        extra.addProperty("new_version", stationVersion != null ? stationVersion : str(t4, "firmware_version"));
        return Reply.ok("", extra);
    }

    private synchronized Reply trackerVersion(Call c) {
        String id = c.param("id").toUpperCase(java.util.Locale.ROOT);
        JsonElement sent = c.json().get("firmware");
        if (sent == null || !sent.isJsonObject() || str(sent.getAsJsonObject(), "version").isEmpty()) return Reply.fail(Pairing.BAD_REQUEST, "firmware.version is needed");
        JsonObject held = server.devices().get(id);
        if (held == null || !c.session.email().equals(server.devices().owner(id))) return Reply.fail(Pairing.NOT_HELD, "This tracker is not on your account");
        JsonObject fw = held.has("firmware") && held.get("firmware").isJsonObject() ? held.getAsJsonObject("firmware") : new JsonObject();
        fw.addProperty("version", str(sent.getAsJsonObject(), "version"));
        if (sent.getAsJsonObject().has("update_time")) fw.add("update_time", sent.getAsJsonObject().get("update_time"));
        JsonObject fields = new JsonObject();
        fields.add("firmware", fw);
        server.devices().update(id, fields);
        return Reply.ok("The firmware version is saved", null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

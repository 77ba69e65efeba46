/*
 * Stand-in for the product's cloud (a server that can't be had here): the ring and crowd-search
 * calls of the device screen, kept on the Devices store.
 *
 * - POST device/ring {"device":{"identifier":id,"ringing":bool}}: asks the phones and Stations
 *   near the tag to ring it (or stop); the device keeps "ringing".
 * - PUT device/crowd_search/{id} {"status":"lost"|"none"}: the device keeps "crowd_search_status".
 * - GET device/lastscan/{id}: whether a Station has the tag in range, i.e. one of the Stations sent
 *   a location for it (POST location) in the last 3 minutes; in_t4_range_ttl is when it last did (ms, 0 never).
 * Only the owner or a sharer of a device may make these calls (code 41020 otherwise; 41021 unknown device).
 */
package standin.cloud;

import com.google.gson.JsonObject;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Ring {

    public static final int NOT_ALLOWED = 41020, UNKNOWN_DEVICE = 41021, BAD_REQUEST = 41004;

    /** How long a Station's sighting keeps a tag in its range (the app re-checks after as long). */
    public static final long STATION_RANGE_MS = 3 * 60 * 1000;

    private final CloudServer server;
    private final Devices devices;

    public Ring(CloudServer server) {
        this.server = server;
        this.devices = server.devices();
        server.api("POST", "device/ring", true, this::ring);
        server.api("PUT", "device/crowd_search/{id}", true, this::crowdSearch);
        server.api("GET", "device/lastscan/{id}", true, this::lastScan);
    }

    private Reply allowed(Call c, String id) {
        if (id == null || id.isEmpty() || devices.get(id) == null) return Reply.fail(UNKNOWN_DEVICE, "No device " + id);
        String me = c.session.email();
        if (!me.equals(devices.owner(id)) && !devices.sharedWith(id).containsKey(me)) {
            return Reply.fail(NOT_ALLOWED, "Not your device " + id);
        }
        return null;
    }

    private Reply ring(Call c) {
        JsonObject d = c.obj("device");
        String id = d.has(Accounts.PHONE_ID_KEY) ? d.get(Accounts.PHONE_ID_KEY).getAsString() : "";
        Reply refused = allowed(c, id);
        if (refused != null) return refused;
        if (!d.has("ringing")) return Reply.fail(BAD_REQUEST, "ringing is needed");
        JsonObject fields = new JsonObject();
        fields.addProperty("ringing", d.get("ringing").getAsBoolean());
        devices.update(id, fields);
        return Reply.ok(d.get("ringing").getAsBoolean() ? "Ringing" : "Stopped", null);
    }

    private Reply crowdSearch(Call c) {
        String id = c.param("id");
        Reply refused = allowed(c, id);
        if (refused != null) return refused;
        String status = c.json().has("status") ? c.json().get("status").getAsString() : "";
        if (!status.equals("lost") && !status.equals("none")) return Reply.fail(BAD_REQUEST, "status is lost or none");
        JsonObject fields = new JsonObject();
        fields.addProperty("crowd_search_status", status);
        devices.update(id, fields);
        return Reply.ok("The crowd search is " + status, null);
    }

    private Reply lastScan(Call c) {
        String id = c.param("id");
        Reply refused = allowed(c, id);
        if (refused != null) return refused;
        long seen = server.locations().logs(id).stream()
                .filter(e -> e.has("sender_device_id") && server.stations().get(e.get("sender_device_id").getAsString()) != null)
                .mapToLong(e -> e.get("scaned_at").getAsLong()).max().orElse(0);
        JsonObject range = new JsonObject();
        range.addProperty("in_t4_range", System.currentTimeMillis() - seen < STATION_RANGE_MS);
        range.addProperty("in_t4_range_ttl", seen);
        return Reply.ok("", range);
    }
}

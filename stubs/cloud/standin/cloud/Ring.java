/*
 * Stand-in for the product's cloud (a server that can't be had here): the ring and crowd-search
 * calls of the device screen (api.md A.3 rows 19, 20), kept on the Devices store.
 *
 * - POST device/ring {"device":{"identifier":id,"ringing":bool}}: asks the phones and Stations
 *   near the tag to ring it (or stop); the device keeps "ringing".
 * - PUT device/crowd_search/{id} {"status":"lost"|"none"}: the device keeps "crowd_search_status".
 * Only the owner or a sharer of a device may do either (code 41020 otherwise; 41021 unknown device).
 */
package standin.cloud;

import com.google.gson.JsonObject;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Ring {

    public static final int NOT_ALLOWED = 41020, UNKNOWN_DEVICE = 41021, BAD_REQUEST = 41004;

    private final Devices devices;

    public Ring(CloudServer server) {
        this.devices = server.devices();
        server.api("POST", "device/ring", true, this::ring);
        server.api("PUT", "device/crowd_search/{id}", true, this::crowdSearch);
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
}

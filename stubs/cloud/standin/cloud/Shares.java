/*
 * Stand-in for the product's cloud (a server that can't be had here): sharing a device with other
 * accounts (RetrofitService/Multishare*Service, ShareActivity). The owner
 * invites an account by e-mail (pending until that account accepts), lists whom the device is
 * shared with and removes a share; the invited account reads who shares it, accepts, declines or
 * later removes it. Each share has an id; the shares themselves live in Devices (share/unshare),
 * so /user/main lists the device for both accounts with its sharing status. An invitation also
 * adds a "sharing" notification for the invited account.
 *
 * Codes: 41001 no such account, 41004 bad request, 42001 not the owner of the device, 42002
 * already shared with that account, 42003 no such share.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Shares {

    public static final int NOT_OWNER = 42001, ALREADY_SHARED = 42002, NO_SHARE = 42003;

    private record Share(String deviceId, String email) {}

    private final Accounts accounts;
    private final Devices devices;
    private final Notifications notifications;
    /** share id -> device and invited account. */
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    Shares(Accounts accounts, Devices devices, Notifications notifications) {
        this.accounts = accounts;
        this.devices = devices;
        this.notifications = notifications;
    }

    /** POST device/multishare {device_id, share_to}: invites the account. */
    synchronized Reply shareTo(Call c) {
        JsonObject body = c.json();
        String deviceId = str(body, "device_id");
        String email = str(body, "share_to").trim().toLowerCase(Locale.ROOT);
        String owner = c.session.email();
        if (!owner.equals(devices.owner(deviceId))) return Reply.fail(NOT_OWNER, "You do not own " + deviceId);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.fail(Accounts.BAD_REQUEST, "A valid e-mail address is needed");
        if (email.equals(owner)) return Reply.fail(Accounts.BAD_REQUEST, "A device can't be shared with its owner");
        if (!accounts.exists(email)) return Reply.fail(Accounts.UNKNOWN_ACCOUNT, "No account for " + email);
        if (devices.sharedWith(deviceId).containsKey(email)) return Reply.fail(ALREADY_SHARED, deviceId + " is already shared with " + email);
        devices.share(deviceId, email, true);
        String id = Long.toString(nextId.getAndIncrement());
        shares.put(id, new Share(deviceId, email));

        JsonObject device = devices.get(deviceId);
        JsonObject from = accounts.profile(owner);
        JsonObject note = new JsonObject();
        note.addProperty("type", "sharing");
        note.addProperty("subject", str(device, "name"));
        note.addProperty("message", name(from) + " shares " + str(device, "name") + " with you");
        note.addProperty("device_id", deviceId);
        notifications.add(email, note);

        JsonArray to = new JsonArray();
        to.add(entry(id, email, true));
        return reply(device, "The invitation is sent to " + email, to, new JsonArray());
    }

    /** PUT device/multishare {device_id}: the invited account accepts. */
    synchronized Reply accept(Call c) {
        String deviceId = str(c.json(), "device_id");
        String email = c.session.email();
        String id = find(deviceId, email);
        if (id == null) return Reply.fail(NO_SHARE, deviceId + " is not shared with " + email);
        devices.share(deviceId, email, false);
        JsonArray from = new JsonArray();
        from.add(entry(id, devices.owner(deviceId), false));
        return reply(devices.get(deviceId), "The sharing is accepted", new JsonArray(), from);
    }

    /** DELETE device/multishare {id}: the owner removes a share, or the invited account declines or leaves it. */
    synchronized Reply delete(Call c) {
        String id = str(c.json(), "id");
        Share share = shares.get(id);
        String email = c.session.email();
        if (share == null || !(email.equals(share.email()) || email.equals(devices.owner(share.deviceId()))))
            return Reply.fail(NO_SHARE, "No share " + id);
        devices.unshare(share.deviceId(), share.email());
        shares.remove(id);
        return reply(devices.get(share.deviceId()), "The sharing is removed", new JsonArray(), new JsonArray());
    }

    /** GET device/multishare/getfrom/{g3_id}: who shares the device with the caller. */
    synchronized Reply getFrom(Call c) {
        String deviceId = c.param("g3_id");
        String email = c.session.email();
        String id = find(deviceId, email);
        if (id == null) return Reply.fail(NO_SHARE, deviceId + " is not shared with " + email);
        JsonArray from = new JsonArray();
        from.add(entry(id, devices.owner(deviceId), devices.sharedWith(deviceId).get(email)));
        return reply(devices.get(deviceId), "", new JsonArray(), from);
    }

    /** GET device/multishare/getto/{g3_id}: the accounts the caller's device is shared with. */
    synchronized Reply getTo(Call c) {
        String deviceId = c.param("g3_id");
        if (!c.session.email().equals(devices.owner(deviceId))) return Reply.fail(NOT_OWNER, "You do not own " + deviceId);
        JsonArray to = new JsonArray();
        for (Map.Entry<String, Share> e : shares.entrySet()) {
            if (e.getValue().deviceId().equals(deviceId)) {
                to.add(entry(e.getKey(), e.getValue().email(), devices.sharedWith(deviceId).get(e.getValue().email())));
            }
        }
        return reply(devices.get(deviceId), "", to, new JsonArray());
    }

    private String find(String deviceId, String email) {
        for (Map.Entry<String, Share> e : shares.entrySet()) {
            if (e.getValue().deviceId().equals(deviceId) && e.getValue().email().equals(email)) return e.getKey();
        }
        return null;
    }

    /** {fullname, headshot, is_pending, id} of the other account of a share. */
    private JsonObject entry(String id, String email, Boolean pending) {
        JsonObject profile = accounts.profile(email);
        JsonObject o = new JsonObject();
        o.addProperty("fullname", name(profile));
        o.addProperty("headshot", profile == null ? "" : str(profile, "headshot"));
        o.addProperty("is_pending", pending != null && pending);
        o.addProperty("id", id);
        return o;
    }

    private static Reply reply(JsonObject device, String info, JsonArray to, JsonArray from) {
        JsonObject extra = new JsonObject();
        extra.add("share_to", to);
        extra.add("share_from", from);
        extra.addProperty("device_name", device == null ? "" : str(device, "name"));
        extra.addProperty("device_photo", device == null ? "" : str(device, "photo"));
        return Reply.ok(info, extra);
    }

    /** The full name, or the e-mail when the account has none. */
    private static String name(JsonObject profile) {
        if (profile == null) return "";
        String fullname = str(profile, "fullname");
        return fullname.isEmpty() ? str(profile, "email") : fullname;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

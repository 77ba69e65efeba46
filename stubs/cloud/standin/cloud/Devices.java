/*
 * Stand-in for the product's cloud (a server that can't be had here): the devices each account
 * holds (tags "tracmo", beacons "M1", phones "mobile", "stp"), kept as the JSON fields that
 * /user/main lists (DataUtil.parseMain, valueObjects/MainInfo.kt). Later calls (bind, battery,
 * firmware, photo, share ...) add and change devices through addDevice/update/remove.
 */
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Devices {

    /** device_id -> stored fields; "owner" and "shared_with" {email: pending} are kept apart. */
    private final Map<String, JsonObject> byId = new LinkedHashMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> sharedWith = new LinkedHashMap<>();

    /**
     * Adds a device to the account, or merges the fields into the one it already holds.
     * fields must carry "device_id" and (for a new device) "app_name"; the other members are
     * stored as given (name, photo, mac_address, device_mode, battery{capacity,update_time},
     * firmware{version,update_time,new_version,image_url}, sync_config{adv_settings,update_time},
     * color_code, last_location_info{...}). Returns a copy of the stored fields, or null when
     * another account holds the device.
     */
    public synchronized JsonObject addDevice(String account, JsonObject fields) {
        String id = fields.has("device_id") ? fields.get("device_id").getAsString() : "";
        if (id.isEmpty()) throw new IllegalArgumentException("device_id missing");
        String owner = owners.get(id);
        if (owner != null && !owner.equals(account)) return null;
        if (owner == null && !fields.has("app_name")) throw new IllegalArgumentException("app_name missing");
        byId.computeIfAbsent(id, k -> new JsonObject());
        owners.put(id, account);
        return update(id, fields);
    }

    /** Merges the fields into a held device (a member set to JSON null is removed). */
    public synchronized JsonObject update(String deviceId, JsonObject fields) {
        JsonObject d = byId.get(deviceId);
        if (d == null) return null;
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (e.getValue().isJsonNull()) d.remove(e.getKey());
            else d.add(e.getKey(), e.getValue().deepCopy());
        }
        return d.deepCopy();
    }

    public synchronized JsonObject get(String deviceId) {
        JsonObject d = byId.get(deviceId);
        return d == null ? null : d.deepCopy();
    }

    public synchronized String owner(String deviceId) {
        return owners.get(deviceId);
    }

    public synchronized boolean remove(String deviceId) {
        owners.remove(deviceId);
        sharedWith.remove(deviceId);
        return byId.remove(deviceId) != null;
    }

    /** Shares a held device with another account; pending until that account accepts. */
    public synchronized void share(String deviceId, String email, boolean pending) {
        if (byId.containsKey(deviceId)) sharedWith.computeIfAbsent(deviceId, k -> new LinkedHashMap<>()).put(email, pending);
    }

    public synchronized void unshare(String deviceId, String email) {
        Map<String, Boolean> m = sharedWith.get(deviceId);
        if (m != null) m.remove(email);
    }

    /** The accounts a device is shared with: email -> pending (a copy). */
    public synchronized Map<String, Boolean> sharedWith(String deviceId) {
        return new LinkedHashMap<>(sharedWith.getOrDefault(deviceId, Map.of()));
    }

    /** The /user/main entries of every device the account owns or has been shared. */
    public synchronized List<JsonObject> mainEntries(String account) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : byId.entrySet()) {
            String id = e.getKey();
            Map<String, Boolean> shares = sharedWith.getOrDefault(id, Map.of());
            JsonObject sharing = new JsonObject();
            if (account.equals(owners.get(id))) {
                sharing.addProperty("status", shares.isEmpty() ? "none" : "shared_to");
                sharing.addProperty("is_pending", !shares.isEmpty() && !shares.containsValue(false));
            } else if (shares.containsKey(account)) {
                sharing.addProperty("status", "shared_from");
                sharing.addProperty("is_pending", shares.get(account));
            } else {
                continue;
            }
            JsonObject entry = e.getValue().deepCopy();
            entry.add("sharing", sharing);
            out.add(entry);
        }
        return out;
    }
}

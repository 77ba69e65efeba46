/*
 * Stand-in for the product's cloud (a server that can't be had here): each account's notification
 * history (NotificationActivity, CloudClient.getUserNotifications /
 * addUserNotification, DeleteNotificationService). Kept in Accounts, newest first when listed.
 * A page holds `limit` notifications; when older ones remain, next_page_url is the absolute URL
 * of the next page (GET, Bearer), as the app follows it. Listing a notification marks it read,
 * so /user/main's unread_count drops.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class Notifications {

    /** The fields a notification carries (NotificationDetailVO); a POST keeps these only. */
    static final String[] FIELDS = {"message", "subject", "type", "device_id", "locale", "gps_longitude",
            "gps_latitude", "photo", "scaned_at", "external_link"};

    private final CloudServer server;
    private final Accounts accounts;
    private final AtomicLong nextId = new AtomicLong(1);

    Notifications(CloudServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    /** Adds a notification for the account with a new id and created_time; returns it. */
    public JsonObject add(String email, JsonObject fields) {
        JsonObject n = new JsonObject();
        for (String key : FIELDS) {
            JsonElement e = fields.get(key);
            if (e != null && !e.isJsonNull()) n.add(key, e.deepCopy());
        }
        long id = nextId.getAndIncrement();
        n.addProperty("id", Long.toString(id));
        n.addProperty("created_time", fields.has("created_time") ? fields.get("created_time").getAsLong() : System.currentTimeMillis());
        accounts.addNotification(email, n);
        return n;
    }

    /** GET user/notifications?limit=N[&before=ID]: a page, newest first, and next_page_url. */
    Reply list(Call c) {
        int limit;
        long before;
        try {
            limit = Integer.parseInt(c.query.getOrDefault("limit", "10"));
            before = Long.parseLong(c.query.getOrDefault("before", Long.toString(Long.MAX_VALUE)));
        } catch (NumberFormatException e) {
            return Reply.fail(Accounts.BAD_REQUEST, "limit and before must be numbers");
        }
        if (limit < 1) return Reply.fail(Accounts.BAD_REQUEST, "limit must be at least 1");
        String email = c.session.email();
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject n : accounts.notifications(email)) {
            if (Long.parseLong(n.get("id").getAsString()) < before) older.add(0, n);
        }
        JsonArray page = new JsonArray();
        List<String> ids = new ArrayList<>();
        for (JsonObject n : older.subList(0, Math.min(limit, older.size()))) {
            JsonObject out = n.deepCopy();
            out.remove("read");
            page.add(out);
            ids.add(n.get("id").getAsString());
        }
        accounts.markNotificationsRead(email, ids);
        JsonObject extra = new JsonObject();
        extra.add("notifications", page);
        if (older.size() > limit) {
            extra.addProperty("next_page_url", server.baseUrl() + CloudServer.SITE + "/user/notifications?limit=" + limit
                    + "&before=" + ids.get(ids.size() - 1));
        }
        return Reply.ok("", extra);
    }

    /** POST user/notifications {message, subject, type, device_id, ...}: the app's own alerts. */
    Reply create(Call c) {
        JsonObject body = c.json();
        if (!body.has("type") || !body.has("message")) return Reply.fail(Accounts.BAD_REQUEST, "type and message are needed");
        JsonObject extra = new JsonObject();
        extra.addProperty("id", add(c.session.email(), body).get("id").getAsString());
        return Reply.ok("The notification is added", extra);
    }

    /** DELETE user/notifications {"notifications":[ids]} or {"empty_all":true}. */
    Reply delete(Call c) {
        JsonObject body = c.json();
        String email = c.session.email();
        if (body.has("empty_all") && body.get("empty_all").getAsBoolean()) {
            int n = accounts.removeNotifications(email, null);
            return Reply.ok(n + " notifications deleted", null);
        }
        JsonElement list = body.get("notifications");
        if (list == null || !list.isJsonArray()) return Reply.fail(Accounts.BAD_REQUEST, "notifications (a list of ids) or empty_all is needed");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) ids.add(e.getAsString());
        int n = accounts.removeNotifications(email, ids);
        return Reply.ok(n + " notifications deleted", null);
    }
}

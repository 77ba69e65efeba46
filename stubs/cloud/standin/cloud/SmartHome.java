/*
 * Stand-in for the smart-home ("XIM") cloud that links an account to a light/thermostat service
 * and commands that service's devices. It keeps what it is told,
 * per account (the Bearer access token) and channel (the body's "xim_channel"):
 *
 * - POST v1/oauthUrl {redirect_url}: a pending authorization; answers its "authorization_url", a
 *   page here (GET v1/authorize/{code}) where the user allows the link; that page then sends the
 *   browser on to redirect_url?code=...
 * - POST v1/authenticate: links the channel once its authorization was allowed (err_no 1 else).
 * - POST v1/activated: "activated" = linked or not.
 * - POST v1/discovery: the devices the account has at the service ({@link #home}); they are also
 *   kept as the last discovered list. POST v1/lastDiscoveredList answers that list.
 * - POST v1/unlink: ends the link. POST v1/action {device_id, action}: kept in {@link #actions()}.
 * Each answer carries "result": a JSON string {"err_no": n}; 0 is success.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudServer.Call;
import standin.cloud.CloudServer.Reply;

public class SmartHome {

    public static final int NOT_LINKED = 1, UNKNOWN_DEVICE = 2, BAD_REQUEST = 3;

    /** An action the service was asked to perform. */
    public record Action(String email, String channel, String deviceId, JsonObject action) {}

    private record Pending(String email, String channel, String redirect) {}

    private final CloudServer server;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, Boolean> allowed = new ConcurrentHashMap<>();
    private final Map<String, Boolean> linked = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> homes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> lastDiscovered = new ConcurrentHashMap<>();
    private final List<Action> actions = new ArrayList<>();

    public SmartHome(CloudServer server) {
        this.server = server;
        server.route("POST", "v1/oauthUrl", true, this::oauthUrl);
        server.route("GET", "v1/authorize/{code}", false, this::authorize);
        server.route("POST", "v1/authenticate", true, this::authenticate);
        server.route("POST", "v1/activated", true, this::activated);
        server.route("POST", "v1/discovery", true, this::discovery);
        server.route("POST", "v1/lastDiscoveredList", true, this::lastDiscoveredList);
        server.route("POST", "v1/unlink", true, this::unlink);
        server.route("POST", "v1/action", true, this::action);
    }

    /** The devices ("list") and groups ("groups") the account has at the channel's service; fill it in. */
    public JsonObject home(String email, String channel) {
        return homes.computeIfAbsent(key(email, channel), k -> {
            JsonObject home = new JsonObject();
            home.add("list", new JsonArray());
            home.add("groups", new JsonArray());
            return home;
        });
    }

    /** The account has linked the channel before (as through the authorization page and authenticate). */
    public void link(String email, String channel) {
        linked.put(key(email, channel), true);
    }

    public boolean isLinked(String email, String channel) {
        return linked.getOrDefault(key(email, channel), false);
    }

    public synchronized List<Action> actions() {
        return new ArrayList<>(actions);
    }

    private static String key(String email, String channel) {
        return email + "|" + channel;
    }

    private static String channel(Call c) {
        return c.json().has("xim_channel") ? c.json().get("xim_channel").getAsString() : "";
    }

    private static Reply answer(int errNo, JsonObject extra) {
        JsonObject o = extra == null ? new JsonObject() : extra;
        JsonObject result = new JsonObject();
        result.addProperty("err_no", errNo);
        o.addProperty("result", result.toString());
        return Reply.json(200, o);
    }

    private Reply oauthUrl(Call c) {
        String redirect = c.json().has("redirect_url") ? c.json().get("redirect_url").getAsString() : "";
        if (channel(c).isEmpty() || redirect.isEmpty()) return answer(BAD_REQUEST, null);
        String code = UUID.randomUUID().toString();
        pending.put(code, new Pending(c.session.email(), channel(c), redirect));
        JsonObject o = new JsonObject();
        o.addProperty("authorization_url", server.baseUrl() + "v1/authorize/" + code);
        return answer(0, o);
    }

    /** The service's consent page: the user allows the link, and the page goes on to the redirect address. */
    private Reply authorize(Call c) {
        Pending p = pending.remove(c.param("code"));
        if (p == null) return Reply.status(404, 404, "no such authorization");
        allowed.put(key(p.email, p.channel), true);
        String next = p.redirect + "?code=" + c.param("code");
        String page = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head>"
                + "<body><a href=\"" + next + "\">Continue</a></body></html>";
        return Reply.bytes(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private Reply authenticate(Call c) {
        String k = key(c.session.email(), channel(c));
        if (allowed.remove(k) == null) return answer(NOT_LINKED, null);
        linked.put(k, true);
        return answer(0, null);
    }

    private Reply activated(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("activated", isLinked(c.session.email(), channel(c)));
        return answer(0, o);
    }

    private Reply discovery(Call c) {
        if (!isLinked(c.session.email(), channel(c))) return answer(NOT_LINKED, null);
        JsonObject found = home(c.session.email(), channel(c)).deepCopy();
        lastDiscovered.put(key(c.session.email(), channel(c)), found);
        return answer(0, found.deepCopy());
    }

    private Reply lastDiscoveredList(Call c) {
        if (!isLinked(c.session.email(), channel(c))) return answer(NOT_LINKED, null);
        JsonObject found = lastDiscovered.get(key(c.session.email(), channel(c)));
        if (found == null) {
            found = new JsonObject();
            found.add("list", new JsonArray());
            found.add("groups", new JsonArray());
        }
        return answer(0, found.deepCopy());
    }

    private Reply unlink(Call c) {
        if (linked.remove(key(c.session.email(), channel(c))) == null) return answer(NOT_LINKED, null);
        return answer(0, null);
    }

    private Reply action(Call c) {
        String email = c.session.email(), channel = channel(c);
        if (!isLinked(email, channel)) return answer(NOT_LINKED, null);
        String id = c.json().has("device_id") ? c.json().get("device_id").getAsString() : "";
        if (!c.json().has("action") || !c.json().get("action").isJsonObject()) return answer(BAD_REQUEST, null);
        if (!known(home(email, channel), id)) return answer(UNKNOWN_DEVICE, null);
        synchronized (this) {
            actions.add(new Action(email, channel, id, c.json().getAsJsonObject("action").deepCopy()));
        }
        return answer(0, null);
    }

    private static boolean known(JsonObject home, String id) {
        for (var e : home.getAsJsonArray("list")) {
            if (id.equals(e.getAsJsonObject().get("device_id").getAsString())) return true;
        }
        for (var e : home.getAsJsonArray("groups")) {
            if (id.equals(e.getAsJsonObject().get("group_id").getAsString())) return true;
        }
        return false;
    }
}

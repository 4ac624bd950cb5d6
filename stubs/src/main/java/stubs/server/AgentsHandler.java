// Stand-in for the app's server: the agent roster, agents' own profiles and photos, feedback and the app's share text.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The roster is the agent accounts of stubs/data/accounts.json ("agent": true), with their agentId,
 * mlsAgentId, officeName, location, phone, licenseNumber, website and photoUrl. <code> is the
 * config's customer short code (any value is taken).
 *
 * GET /homespotter/roster/<code>?q=   -> {"agents": [{agentId, hsAgentId (the email, the agent's chat
 *     id), mlsAgentId, agentListingsId, firstName, lastName, photoUrl, licenseNumber, brandingAllowed,
 *     myListingsEnabled, extras: [{key, value, action (EMAIL, PHONE, HTTP, HTTPS or NONE), actionValue}]}]}:
 *     the agents whose name, office, location or agent id holds q (any case); all for an empty q.
 * POST /homespotter/update_profile_info/<code>   JSON first_name, last_name, office_name (optional),
 *     phone_number, email_address -> {"status": "success", "update_local_values": true, "message",
 *     the fields as kept}; "status": "error" with "error" when a name or the email is empty or the
 *     account is not an agent's.
 * POST /homespotter/update_profile_photo/<code>  multipart file part "agent_photo" -> {"status":
 *     "success", "photo_url"}: the photo, kept as the account's photoUrl and served at
 *     GET /homespotter/agent_photo/<agentId>?v=<n>.
 * POST /homespotter/feedback/<code>   message -> success; the message is logged under "feedback"
 *     (GET /stub/log/feedback).
 * GET /homespotter/share_info/<code>?agent_id=   -> {"subject", "message"}: the text that shares the
 *     app, naming the agent when the id is an agent's.
 * The profile and photo updates need the login's "Authorization: Bearer <token>" (401 without).
 */
public class AgentsHandler {
    private final Store store;
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    public AgentsHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/homespotter/roster/", (ex, p) -> {
            String q = p.has("q") ? p.get("q").toLowerCase() : "";
            JsonArray agents = new JsonArray();
            for (JsonObject account : store.accounts.values()) {
                String words = String.join(" ", text(account, "firstName"), text(account, "lastName"),
                        text(account, "officeName"), text(account, "location"), text(account, "agentId")).toLowerCase();
                if (isAgent(account) && words.contains(q)) {
                    agents.add(rosterAgent(account));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("agents", agents);
            Http.json(ex, 200, answer);
        });
        Http.route(server, "/homespotter/update_profile_info/", (ex, p) -> {
            JsonObject account = agent(ex);
            if (account == null) {
                return;
            }
            if (!p.has("first_name") || !p.has("last_name") || !p.has("email_address")) {
                Http.json(ex, 200, error("Please enter your first name, last name and email address."));
                return;
            }
            String email = p.get("email_address").trim();
            if (!email.equalsIgnoreCase(text(account, "email"))) {
                store.accounts.remove(text(account, "email").toLowerCase());
                store.accounts.put(email.toLowerCase(), account);
                store.tokens.replaceAll((token, owner) -> owner.equalsIgnoreCase(text(account, "email")) ? email.toLowerCase() : owner);
            }
            account.addProperty("email", email);
            account.addProperty("firstName", p.get("first_name"));
            account.addProperty("lastName", p.get("last_name"));
            account.addProperty("phone", p.get("phone_number"));
            if (p.get("office_name") != null) {
                account.addProperty("officeName", p.get("office_name"));
            }
            JsonObject answer = profile(account);
            answer.addProperty("update_local_values", true);
            answer.addProperty("message", "Your profile was updated.");
            Http.json(ex, 200, answer);
        });
        Http.route(server, "/homespotter/update_profile_photo/", (ex, p) -> {
            JsonObject account = agent(ex);
            byte[] photo = account == null ? null : filePart(p.body, ex.getRequestHeaders().getFirst("Content-Type"), "agent_photo");
            if (account == null) {
                return;
            }
            if (photo == null || photo.length == 0) {
                Http.json(ex, 200, error("No photo was sent."));
                return;
            }
            String id = text(account, "agentId");
            photos.put(id, photo);
            account.addProperty("photoUrl", Http.baseUrl(ex) + "/homespotter/agent_photo/" + id + "?v=" + System.nanoTime());
            Http.json(ex, 200, profile(account));
        });
        Http.route(server, "/homespotter/agent_photo/", (ex, p) -> {
            byte[] photo = photos.get(ex.getRequestURI().getPath().substring("/homespotter/agent_photo/".length()));
            if (photo == null) {
                Http.error(ex, 404, "No photo");
            } else {
                Http.send(ex, 200, "image/png", photo);
            }
        });
        Http.route(server, "/homespotter/feedback/", (ex, p) -> {
            if (!p.has("message")) {
                Http.json(ex, 200, error("Please enter your feedback."));
            } else {
                store.log("feedback", new JsonPrimitive(p.get("message")));
                Http.json(ex, 200, status("success"));
            }
        });
        Http.route(server, "/homespotter/share_info/", (ex, p) -> {
            JsonObject agent = null;
            for (JsonObject account : store.accounts.values()) {
                if (isAgent(account) && text(account, "agentId").equals(p.get("agent_id"))) {
                    agent = account;
                }
            }
            String link = Http.baseUrl(ex) + "/app";
            JsonObject answer = new JsonObject();
            answer.addProperty("subject", "Search homes in " + store.mlsName);
            answer.addProperty("message", agent == null ? "Search homes with this app: " + link
                    : "Search homes with " + text(agent, "firstName") + " " + text(agent, "lastName") + "'s app: " + link + "?agent=" + text(agent, "agentId"));
            Http.json(ex, 200, answer);
        });
    }

    private static JsonObject rosterAgent(JsonObject account) {
        JsonObject a = new JsonObject();
        a.addProperty("agentId", text(account, "agentId"));
        a.addProperty("hsAgentId", text(account, "email"));
        a.addProperty("mlsAgentId", text(account, "mlsAgentId"));
        a.addProperty("agentListingsId", text(account, "mlsAgentId"));
        a.addProperty("firstName", text(account, "firstName"));
        a.addProperty("lastName", text(account, "lastName"));
        a.addProperty("photoUrl", text(account, "photoUrl"));
        a.addProperty("licenseNumber", text(account, "licenseNumber"));
        a.addProperty("brandingAllowed", true);
        a.addProperty("myListingsEnabled", !text(account, "mlsAgentId").isEmpty());
        JsonArray extras = new JsonArray();
        extra(extras, "Office", text(account, "officeName"), "NONE", null);
        extra(extras, "Location", text(account, "location"), "NONE", null);
        extra(extras, "Phone", text(account, "phone"), "PHONE", text(account, "phone"));
        extra(extras, "Email", text(account, "email"), "EMAIL", text(account, "email"));
        String site = text(account, "website");
        extra(extras, "Website", site, site.startsWith("https:") ? "HTTPS" : "HTTP", site);
        a.add("extras", extras);
        return a;
    }

    private static void extra(JsonArray extras, String key, String value, String action, String actionValue) {
        if (!value.isEmpty()) {
            JsonObject e = new JsonObject();
            e.addProperty("key", key);
            e.addProperty("value", value);
            e.addProperty("action", action);
            e.addProperty("actionValue", actionValue);
            extras.add(e);
        }
    }

    private static JsonObject profile(JsonObject account) {
        JsonObject answer = status("success");
        answer.addProperty("first_name", text(account, "firstName"));
        answer.addProperty("last_name", text(account, "lastName"));
        answer.addProperty("office_name", text(account, "officeName"));
        answer.addProperty("phone_number", text(account, "phone"));
        answer.addProperty("email_address", text(account, "email"));
        answer.addProperty("photo_url", text(account, "photoUrl"));
        return answer;
    }

    /** The logged-in agent's account; otherwise answers 401 (no login) or an error and gives null. */
    private JsonObject agent(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject account = store.account(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
        if (account == null) {
            Http.json(ex, 401, error("Please log in again."));
        } else if (!isAgent(account)) {
            Http.json(ex, 200, error("Only an agent's account has a profile."));
            return null;
        }
        return account;
    }

    /** The bytes of the multipart body's part named field (bytes read 1:1 as ISO-8859-1 to find the part). */
    private static byte[] filePart(byte[] body, String type, String field) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"" + field + "\"");
        if (type == null || name < 0) {
            return null;
        }
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), start);
        return start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    private static boolean isAgent(JsonObject account) {
        return account.has("agent") && account.get("agent").getAsBoolean();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = status("error");
        o.addProperty("error", message);
        return o;
    }
}

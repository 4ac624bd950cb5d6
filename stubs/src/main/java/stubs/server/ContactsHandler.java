// Stand-in for the app's server: an agent's contacts and carts.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.UUID;

/*
 * An agent's contacts and carts are kept on the agent's account (stubs/data/accounts.json):
 * "contacts" [{id, firstName, lastName, email, primaryPhone, officePhone, cellPhone, carts: [cart ids]}],
 * "carts" [{id, name, listings: [listing uids]}] and "contactRules" {required: [of firstName,
 * lastName, email, phone (one of the three)], canEdit, canDelete, savedSearches, autoEmails}.
 * Each needs the agent's "Authorization: Bearer <token>": 401 without a known one, 403 for an
 * account that is not an agent's. A refusal answers 400 {"status": "error", "error", "errorTitle"}.
 *
 * GET /agent/contacts          -> the contactRules and "contacts": each contact without its carts.
 * GET /agent/contacts/<id>     -> {"contact"} whole, its "carts" as [{id, name, count}]; 404 if unknown.
 * POST /agent/contacts         firstName, lastName, email, primaryPhone, officePhone, cellPhone
 *     -> {"contact"} added; refused when a required field is empty.
 * PUT /agent/contacts/<id>     the same fields -> {"contact"} changed; the same refusal.
 * DELETE /agent/contacts/<id>  -> success.
 * GET /agent/carts             -> {"carts": [{id, name, count}]}.
 * GET /agent/carts/<id>        -> {"listings": [uids]}; 404 if unknown.
 * POST /agent/carts/<id>       listing[, contact] -> adds the listing; answers as GET.
 */
public class ContactsHandler {
    private static final String[] FIELDS = {"firstName", "lastName", "email", "primaryPhone", "officePhone", "cellPhone"};
    private final Store store;

    public ContactsHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/agent/contacts", (ex, p) -> {
            JsonObject agent = agent(ex);
            if (agent != null) {
                synchronized (agent) {
                    contacts(ex, p, agent, id(ex, "/agent/contacts"));
                }
            }
        });
        Http.route(server, "/agent/carts", (ex, p) -> {
            JsonObject agent = agent(ex);
            if (agent != null) {
                synchronized (agent) {
                    carts(ex, p, agent, id(ex, "/agent/carts"));
                }
            }
        });
    }

    private void contacts(HttpExchange ex, Http.Params p, JsonObject agent, String id) throws IOException {
        JsonArray contacts = list(agent, "contacts");
        String method = ex.getRequestMethod();
        if (id == null && method.equals("GET")) {
            JsonObject answer = agent.has("contactRules") ? agent.getAsJsonObject("contactRules").deepCopy() : new JsonObject();
            answer.addProperty("status", "success");
            JsonArray all = new JsonArray();
            contacts.forEach(c -> {
                JsonObject copy = c.getAsJsonObject().deepCopy();
                copy.remove("carts");
                all.add(copy);
            });
            answer.add("contacts", all);
            Http.json(ex, 200, answer);
            return;
        }
        JsonObject contact = id == null ? null : find(contacts, id);
        if ((id == null) != method.equals("POST") || (id != null && contact == null)) {
            Http.error(ex, 404, "No such contact.");
            return;
        }
        if (method.equals("DELETE")) {
            contacts.remove(contact);
            Http.json(ex, 200, status("success"));
            return;
        }
        if (!method.equals("GET")) {
            String missing = missing(agent, p);
            if (missing != null) {
                JsonObject answer = status("error");
                answer.addProperty("error", "The contact's " + missing + " is required.");
                answer.addProperty("errorTitle", "Contact not saved");
                Http.json(ex, 400, answer);
                return;
            }
            if (contact == null) {
                contact = new JsonObject();
                contact.addProperty("id", UUID.randomUUID().toString());
                contacts.add(contact);
            }
            for (String field : FIELDS) {
                contact.addProperty(field, p.get(field) == null ? "" : p.get(field).trim());
            }
        }
        JsonObject whole = contact.deepCopy();
        JsonArray carts = new JsonArray();
        for (JsonElement cartId : list(contact, "carts")) {
            JsonObject cart = find(list(agent, "carts"), cartId.getAsString());
            if (cart != null) {
                carts.add(summary(cart));
            }
        }
        whole.add("carts", carts);
        JsonObject answer = status("success");
        answer.add("contact", whole);
        Http.json(ex, 200, answer);
    }

    /** The first required field the form leaves empty, or null. */
    private static String missing(JsonObject agent, Http.Params p) {
        JsonObject rules = agent.getAsJsonObject("contactRules");
        for (JsonElement required : rules == null ? new JsonArray() : list(rules, "required")) {
            String field = required.getAsString();
            boolean given = field.equals("phone") ? p.has("primaryPhone") || p.has("officePhone") || p.has("cellPhone")
                    : p.has(field) && !p.get(field).trim().isEmpty();
            if (!given) {
                return field;
            }
        }
        return null;
    }

    private void carts(HttpExchange ex, Http.Params p, JsonObject agent, String id) throws IOException {
        JsonObject answer = status("success");
        if (id == null) {
            JsonArray carts = new JsonArray();
            list(agent, "carts").forEach(c -> carts.add(summary(c.getAsJsonObject())));
            answer.add("carts", carts);
        } else {
            JsonObject cart = find(list(agent, "carts"), id);
            if (cart == null) {
                Http.error(ex, 404, "No such cart.");
                return;
            }
            if (ex.getRequestMethod().equals("POST")) {
                list(cart, "listings").add(p.get("listing"));
            }
            answer.add("listings", list(cart, "listings").deepCopy());
        }
        Http.json(ex, 200, answer);
    }

    /** The agent's account of the request's token; answers 401 or 403 and gives null otherwise. */
    private JsonObject agent(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject account = store.account(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
        if (account == null) {
            Http.error(ex, 401, "Please log in again.");
        } else if (!account.has("agent") || !account.get("agent").getAsBoolean()) {
            Http.error(ex, 403, "Contacts and carts are for agents.");
            return null;
        }
        return account;
    }

    /** The part of the path after the prefix and a slash, or null for the prefix alone. */
    private static String id(HttpExchange ex, String prefix) {
        String rest = ex.getRequestURI().getPath().substring(prefix.length());
        return rest.length() > 1 ? rest.substring(1) : null;
    }

    private static JsonArray list(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject summary(JsonObject cart) {
        JsonObject summary = new JsonObject();
        summary.add("id", cart.get("id"));
        summary.add("name", cart.get("name"));
        summary.addProperty("count", list(cart, "listings").size());
        return summary;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }
}

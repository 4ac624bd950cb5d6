// Stand-in for the app's server: saved searches of each account, the MLSes to choose from, and the VOW terms page.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

/*
 * GET /account/searches   -> {"status": "success", "searches": [{"id", "name", "description",
 *     "criteria"}]} of the logged-in account; "criteria" holds the search's JSON params as posted.
 * POST /account/searches   name, criteria (the JSON params as text) -> {"status": "success",
 *     "searchId"}; an error when the name is blank or longer than 255 characters.
 * PUT /account/searches/<id>   name, criteria -> the same, replacing that search's name and criteria.
 * DELETE /account/searches/<id>   -> success; 404 for an id the account doesn't have.
 * These need the login's "Authorization: Bearer <token>" and answer 401 without it.
 * GET /agent/searches   -> {"status": "success", "searches": [{"id", "name"}]}: the saved searches of
 *     the agent's MLS ("mlsSearches" of the agent's account), which have no criteria.
 * GET /agent/searches/<id>   -> {"listings": [uids]} that one finds; 404 if unknown. Both need an
 *     agent's token: 401 without a known one, 403 for another account.
 * GET /mls/list?lat=&lon=   -> the MLSes of stubs/data/mls.json by group (state), those within
 *     150 km of the location first under "_nearby": {"_nearby": [{"id", "name", "flagged"}], "<state>": [...]}.
 * GET /vow/terms   the VOW terms page (config mraVowTermsUrl). VOW registration and login are
 *     AccountsHandler's (/account/vow, /account/login).
 */
public class SavedSearchHandler {
    private final Store store;
    private final JsonArray mlses;

    public SavedSearchHandler(Store store) {
        this.store = store;
        try {
            mlses = JsonParser.parseString(Files.readString(store.dir.resolve("mls.json"))).getAsJsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void register(HttpServer server) {
        Http.route(server, "/account/searches", this::searches);
        Http.route(server, "/agent/searches", this::mlsSearches);
        Http.route(server, "/mls/list", this::mlsList);
        Http.route(server, "/vow/terms", (ex, p) -> Http.send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                + "<title>VOW terms of use</title></head><body><h1>VOW terms of use</h1><p>Listings shown to registered "
                + "accounts are for your own search for a home, not for resale or publication.</p></body></html>").getBytes(Http.UTF_8)));
    }

    private void searches(HttpExchange ex, Http.Params p) throws IOException {
        JsonObject account = store.account(token(ex));
        if (account == null) {
            Http.error(ex, 401, "Please log in again.");
            return;
        }
        String id = ex.getRequestURI().getPath().replaceFirst("^/account/searches/?", "");
        String method = ex.getRequestMethod();
        synchronized (account) {
            if (!account.has("searches")) {
                account.add("searches", new JsonArray());
            }
            JsonArray searches = account.getAsJsonArray("searches");
            JsonObject search = null;
            for (JsonElement e : searches) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    search = e.getAsJsonObject();
                }
            }
            if (method.equals("GET")) {
                JsonObject answer = status("success");
                answer.add("searches", searches.deepCopy());
                Http.json(ex, 200, answer);
            } else if (!id.isEmpty() && search == null) {
                Http.error(ex, 404, "No saved search " + id);
            } else if (method.equals("DELETE")) {
                searches.remove(search);
                Http.json(ex, 200, status("success"));
            } else {
                String name = p.has("name") ? p.get("name").trim() : "";
                if (name.isEmpty() || name.length() > 255) {
                    JsonObject answer = status("error");
                    answer.addProperty("error", "A saved search needs a name of at most 255 characters.");
                    Http.json(ex, 200, answer);
                    return;
                }
                if (search == null) {
                    search = new JsonObject();
                    search.addProperty("id", UUID.randomUUID().toString());
                    searches.add(search);
                }
                search.addProperty("name", name);
                search.add("criteria", JsonParser.parseString(p.has("criteria") ? p.get("criteria") : "{}"));
                JsonObject answer = status("success");
                answer.add("searchId", search.get("id"));
                Http.json(ex, 200, answer);
            }
        }
    }

    private void mlsSearches(HttpExchange ex, Http.Params p) throws IOException {
        JsonObject account = store.account(token(ex));
        if (account == null || !account.has("agent") || !account.get("agent").getAsBoolean()) {
            Http.error(ex, account == null ? 401 : 403, "An agent's login is needed.");
            return;
        }
        String id = ex.getRequestURI().getPath().replaceFirst("^/agent/searches/?", "");
        JsonObject answer = status("success");
        answer.add("searches", new JsonArray());
        for (JsonElement e : account.has("mlsSearches") ? account.getAsJsonArray("mlsSearches") : new JsonArray()) {
            JsonObject search = e.getAsJsonObject();
            if (search.get("id").getAsString().equals(id)) {
                answer.add("listings", search.get("listings"));
            }
            JsonObject item = new JsonObject();
            item.add("id", search.get("id"));
            item.add("name", search.get("name"));
            answer.getAsJsonArray("searches").add(item);
        }
        if (!id.isEmpty() && !answer.has("listings")) {
            Http.error(ex, 404, "No saved search " + id);
        } else {
            Http.json(ex, 200, answer);
        }
    }

    private void mlsList(HttpExchange ex, Http.Params p) throws IOException {
        double lat = p.num("lat", 0), lon = p.num("lon", 0);
        JsonObject answer = new JsonObject();
        answer.add("_nearby", new JsonArray());
        for (JsonElement e : mlses) {
            JsonObject mls = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("id", mls.get("id"));
            item.add("name", mls.get("name"));
            item.addProperty("flagged", mls.has("flagged") && mls.get("flagged").getAsBoolean());
            if (km(lat, lon, mls.get("lat").getAsDouble(), mls.get("lon").getAsDouble()) <= 150) {
                answer.getAsJsonArray("_nearby").add(item);
            }
            String group = mls.get("group").getAsString();
            if (!answer.has(group)) {
                answer.add(group, new JsonArray());
            }
            answer.getAsJsonArray(group).add(item);
        }
        Http.json(ex, 200, answer);
    }

    /** The great-circle distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }
}

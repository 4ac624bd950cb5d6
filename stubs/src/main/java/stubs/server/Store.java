// Stand-in for the app's server: its data (stubs/data), its settings, and what is posted to it while it runs.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * listings.json: the listings (the fields HomeAnnotation reads, plus dom = days on market,
 * ohDays/bohDays = open houses in days from today, remarks and features), propertyTypes and
 * statuses in the order of the app config's mraPropertyTypeList and mraFilterPropertyStatusList
 * (a listing's pt and the database's type and status ids are indexes in them).
 * settings.json: databaseVersion, damagedDatabase (none|primary|alternate|both), askForReview.
 * areas.json: neighbourhoods and school districts (id, name, kind, city, ring of [longitude, latitude]).
 * mls.json: the MLSes to choose from (SavedSearchHandler).
 * chat.json: the chat's bot and the conversations it starts with (ChatHandler).
 * accounts.json: the accounts it starts with (email, password, firstName, lastName, agent, agentId,
 * the roster's mlsAgentId, officeName, location, phone, licenseNumber, website for agents (AgentsHandler),
 * and an agent's contacts and carts, see ContactsHandler); AccountsHandler adds those registered and
 * keeps each one's favorites and hidden listings.
 */
public class Store {
    public final List<JsonObject> listings = new ArrayList<>();
    public final List<String> propertyTypes = new ArrayList<>();
    public final List<JsonObject> statuses = new ArrayList<>();
    public final List<JsonObject> areas = new ArrayList<>();
    public final String shortCode;
    public final String mlsName;
    public final JsonObject chat;
    /** Accounts by lower-case email, and the email of each login token. */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The data folder, for handlers that read their own files there. */
    public final Path dir;
    private final JsonObject settings;
    private final Map<String, JsonArray> log = new HashMap<>();

    public Store(Path dir) {
        this.dir = dir;
        JsonObject data = read(dir.resolve("listings.json"));
        data.getAsJsonArray("listings").forEach(e -> listings.add(e.getAsJsonObject()));
        data.getAsJsonArray("propertyTypes").forEach(e -> propertyTypes.add(e.getAsString()));
        data.getAsJsonArray("statuses").forEach(e -> statuses.add(e.getAsJsonObject()));
        shortCode = data.get("customerShortCode").getAsString();
        mlsName = data.get("mlsName").getAsString();
        settings = read(dir.resolve("settings.json"));
        chat = read(dir.resolve("chat.json"));
        try {
            JsonParser.parseString(Files.readString(dir.resolve("areas.json"))).getAsJsonArray()
                    .forEach(e -> areas.add(e.getAsJsonObject()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            JsonParser.parseString(Files.readString(dir.resolve("accounts.json"))).getAsJsonArray()
                    .forEach(e -> accounts.put(e.getAsJsonObject().get("email").getAsString().toLowerCase(), e.getAsJsonObject()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The account of a login token, null if the token is unknown. */
    public JsonObject account(String token) {
        String email = token == null ? null : tokens.get(token);
        return email == null ? null : accounts.get(email);
    }

    /** stubs/data, or the folder named by the system property stubs.data. */
    public static Path defaultDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public JsonObject listing(int id) {
        for (JsonObject l : listings) {
            if (l.get("id").getAsInt() == id) {
                return l;
            }
        }
        return null;
    }

    public JsonObject listingByUid(String uid) {
        for (JsonObject l : listings) {
            if (l.get("iu").getAsString().equals(uid)) {
                return l;
            }
        }
        return null;
    }

    /** Index of a status value in statuses, -1 if unknown. */
    public int statusIndex(String value) {
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).get("value").getAsString().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The status kind (ACTIVE, CONTINGENT, RENTAL, FORECLOSURE) of a status value, or "". */
    public String statusName(String value) {
        int i = statusIndex(value);
        return i < 0 ? "" : statuses.get(i).get("name").getAsString();
    }

    public synchronized JsonElement setting(String name) {
        return settings.get(name);
    }

    public synchronized void set(String name, JsonElement value) {
        settings.add(name, value);
    }

    public synchronized JsonObject settings() {
        return settings.deepCopy();
    }

    public boolean flag(String name) {
        JsonElement e = setting(name);
        return e != null && e.getAsBoolean();
    }

    public int number(String name) {
        JsonElement e = setting(name);
        return e == null ? 0 : e.getAsInt();
    }

    public String text(String name) {
        JsonElement e = setting(name);
        return e == null ? "" : e.getAsString();
    }

    /** Keeps something posted to an area, in order. */
    public synchronized void log(String area, JsonElement item) {
        log.computeIfAbsent(area, a -> new JsonArray()).add(item);
    }

    public synchronized JsonArray logged(String area) {
        JsonArray items = log.get(area);
        return items == null ? new JsonArray() : items.deepCopy();
    }
}

// Stand-in for the app's server: listing search, listing details, photos, pages, the map legend's page and the listing database.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Endpoints for the app's http.PropertySearchWebService, AnnotationListService and
 * PropertyDbUpdateWebService, and the URLs its listings carry (paths from the base URL):
 *
 * GET|POST /listings/search   the search; parameters as SearchParamBuilder writes them (query string,
 *     form body or its JSON form): ltmn, lnmn, ltmx, lnmx region; geo_bounds GeoJSON polygon(s);
 *     ranges min_P / max_P for P = lp (price), rent (price too, when lp is not sent), br, ba (whole
 *     baths), fsf (square feet), yb (year built), ac (acres); options pt (property type value or
 *     index, repeatable), status (status value, repeatable, also as group_<group>_status, the form of
 *     statuses the config groups; a FORECLOSURE one also needs fo), ld
 *     (listed on or after yyyy-MM-dd), omd (on the market after yyyy-MM-dd); checkboxes co=0 (no
 *     contingent), f, fo, oh, n = 1 (featured,
 *     foreclosed, open house, new only); mls / mls[], mls_id, uid[], agent (listing agent id), city,
 *     zip_code, address (part), search_item {type LISTING: mls or q; SERVER_AREA, FILTER: q};
 *     sort_by price_|sqft_|date_ + asc|desc (default price_desc); mx and mxcap cap the listings;
 *     area, or a search_item BOUNDED_SEARCH with its url: the region of SearchHandler.
 *     fav=1 / hid=1: only the listings on the favorites / hidden list of the request's account.
 *     The app config's listingUrlParam of each search field is the P or name above.
 *     -> {"total": <all matches>, "count": <listings sent>, "listings": [listing, ...]}
 * GET|POST /listings/annotations?ids=1,2,3   listings by annotation id (the database's record ids;
 *     repeated ids or a JSON array too) -> {"count": n, "listings": [...]}, unknown ids left out
 * GET /listings/<uid>/details   listing details (ldp):
 *     {"header": {title, subtitle, price, status}, "tabs": [{"title", "widgets": [{"type", ...}]}]};
 *     widget types Summary (items [{label, value}]), Remarks (text), OpenHouse (dates),
 *     MortgageCalc (price, taxes, hoa), CommuteTime (latitude, longitude), Features (title, values), Map (latitude,
 *     longitude, amenitiesUrl), Disclosure (text), Actions (actions [{type 2 photo upload | 3 web | 4 pdf | 7 mortgage request,
 *     title, url}])
 * GET /listings/<uid>/amenities   places near the listing by category (three each, within about 600 m):
 *     {"coffee"|"food"|"fun"|"schools"|"shopping": [{name, latitude, longitude}]}
 * GET /listings/<uid>, /listings/<uid>/showing, /share, /tour   HTML pages (u, su, eu, tour action)
 * POST /listings/<uid>/showing   a showing request (name, email, phone, message, date), kept under
 *     "showings" -> {"status": "ok"}, or "error" with a message without an email or phone
 * GET /listings/<uid>/disclosure.pdf   a one-page PDF
 * GET /listing/image/<code>/<mlsId>/<s|s2x|m|m2x|l|l2x>/<folder>/<uid>-<n>.jpg   a placeholder PNG
 * GET /listings/db, /listings/db/alternate   the listing database (ListingDb) from the primary and
 *     the alternate source; setting damagedDatabase (primary|alternate|both) sends it damaged.
 * GET /info/legend   the map legend's page (config mraBasicInfoUrl): plain HTML naming the statuses.
 *
 * A listing is the JSON HomeAnnotation reads: id, mlsId, mls, iu, au, a, ah, c, s, z, lt, ln, lp, st,
 * pt (index in propertyTypes), br, ba, fsf, yb, ac, b, aid, f, fo, fc, co, n, ld, d and omd (yyyy-MM-dd),
 * oh and boh (yyyy-MM-dd lists), ic, iw, ih, i (first photo, none without photos), u, su, eu, ldp,
 * ptyr, mthdue, avalpur, promco.
 */
public class ListingsHandler {
    private static final List<String> SIZES = List.of("s", "s2x", "m", "m2x", "l", "l2x");
    private static final int[] WIDTHS = {133, 266, 480, 960, 1024, 2048};
    private static final int[] COLOURS = {0x8FB8DE, 0xA3C9A8, 0xE4C59E, 0xC9A3C4, 0x9EC5C9};
    private final Store store;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private byte[] database;
    private int databaseVersion;

    public ListingsHandler(Store store) {
        this.store = store;
        database();
    }

    public void register(HttpServer server) {
        Http.route(server, "/listings/", this::listings);
        Http.route(server, "/listing/image/", (ex, p) -> image(ex));
        Http.route(server, "/info/legend", (ex, p) -> Http.send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                + "<title>Map legend</title></head><body><h1>Map legend</h1><p>Each marker is a listing, coloured by its status ("
                + String.join(", ", store.statuses.stream().map(st -> st.get("value").getAsString()).toArray(String[]::new))
                + "), with its price; a number is a group of listings at one place. Tap a marker for its details.</p></body></html>").getBytes(Http.UTF_8)));
    }

    private void listings(HttpExchange ex, Http.Params p) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/listings/".length()).split("/");
        String base = Http.baseUrl(ex);
        switch (path[0]) {
            case "search":
                Http.json(ex, 200, search(p, base, store.account(AccountsHandler.token(ex))));
                return;
            case "annotations":
                Http.json(ex, 200, annotations(p, base));
                return;
            case "db":
                boolean alternate = path.length > 1 && path[1].equals("alternate");
                String damaged = store.text("damagedDatabase");
                byte[] file = database();
                Http.send(ex, 200, "application/octet-stream", damaged.equals("both")
                        || damaged.equals(alternate ? "alternate" : "primary") ? ListingDb.damage(file) : file);
                return;
        }
        JsonObject l = store.listingByUid(path[0]);
        String page = path.length > 1 ? path[1] : "";
        if (l == null) {
            Http.error(ex, 404, "No such listing");
        } else if (page.equals("showing") && ex.getRequestMethod().equals("POST")) {
            JsonObject request = new JsonObject();
            request.addProperty("listing", str(l, "iu"));
            for (String key : new String[] {"name", "email", "phone", "message", "date"}) {
                request.addProperty(key, p.get(key));
            }
            store.log("showings", request);
            JsonObject status = new JsonObject();
            status.addProperty("status", p.has("email") || p.has("phone") ? "ok" : "error");
            status.addProperty("message", p.has("email") || p.has("phone") ? null : "An email or phone number is needed");
            Http.json(ex, 200, status);
        } else if (page.equals("details")) {
            Http.json(ex, 200, details(l, base));
        } else if (page.equals("amenities")) {
            Http.json(ex, 200, amenities(l));
        } else if (page.equals("disclosure.pdf")) {
            Http.send(ex, 200, "application/pdf", Media.pdf("Seller's property disclosure", title(l),
                    str(l, "c") + ", " + str(l, "s") + " " + str(l, "z"), "MLS# " + str(l, "mls"), "Listed by " + str(l, "b")));
        } else {
            Http.send(ex, 200, "text/html; charset=utf-8", page(l, page, base).getBytes(Http.UTF_8));
        }
    }

    private synchronized byte[] database() {
        int version = store.number("databaseVersion");
        if (database == null || version != databaseVersion) {
            database = ListingDb.build(store, version);
            databaseVersion = version;
        }
        return database;
    }

    JsonObject search(Http.Params p, String base, JsonObject account) {
        List<List<double[][]>> polygons = polygons(p.get("geo_bounds"));
        JsonObject item = p.object("search_item");
        String area = p.has("area") ? p.get("area") : item != null && item.has("url")
                && "BOUNDED_SEARCH".equalsIgnoreCase(item.get("type").getAsString()) ? SearchHandler.areaOf(item.get("url").getAsString()) : null;
        if (polygons == null && area != null) {
            polygons = polygons(SearchHandler.region(store, area));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject l : store.listings) {
            if (matches(l, p, polygons) && listed(account, p, "fav", "favorites", l) && listed(account, p, "hid", "hidden", l)) {
                found.add(l);
            }
        }
        found.sort(order(p.get("sort_by")));
        int cap = found.size();
        for (String key : new String[] {"mx", "mxcap"}) {
            int limit = (int) p.num(key, 0);
            cap = limit > 0 ? Math.min(cap, limit) : cap;
        }
        JsonArray listings = new JsonArray();
        found.subList(0, cap).forEach(l -> listings.add(annotation(l, base)));
        JsonObject result = new JsonObject();
        result.addProperty("total", found.size());
        result.addProperty("count", listings.size());
        result.add("listings", listings);
        return result;
    }

    private JsonObject annotations(Http.Params p, String base) {
        JsonArray listings = new JsonArray();
        List<String> ids = new ArrayList<>(p.all("ids"));
        ids.addAll(p.all("id"));
        for (String id : String.join(",", ids).split(",")) {
            JsonObject l = id.isBlank() ? null : store.listing(Integer.parseInt(id.trim()));
            if (l != null) {
                listings.add(annotation(l, base));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("count", listings.size());
        result.add("listings", listings);
        return result;
    }

    private boolean matches(JsonObject l, Http.Params p, List<List<double[][]>> polygons) {
        double lat = num(l, "lt");
        double lon = num(l, "ln");
        if (p.has("ltmn") && (lat < p.num("ltmn", 0) || lat > p.num("ltmx", 0) || lon < p.num("lnmn", 0) || lon > p.num("lnmx", 0))) {
            return false;
        }
        if (polygons != null && !inside(polygons, lat, lon)) {
            return false;
        }
        String price = p.has("min_lp") || p.has("max_lp") ? "lp" : "rent";
        if (!within(p, price, num(l, "lp")) || !within(p, "br", num(l, "br")) || !within(p, "ba", (int) num(l, "ba"))
                || !within(p, "fsf", num(l, "fsf")) || !within(p, "yb", num(l, "yb")) || !within(p, "ac", num(l, "ac"))) {
            return false;
        }
        List<String> types = p.all("pt");
        int type = l.get("pt").getAsInt();
        if (!types.isEmpty() && !types.contains(String.valueOf(type)) && !has(types, store.propertyTypes.get(type))) {
            return false;
        }
        List<String> statuses = p.all("status");
        statuses.addAll(p.grouped("status"));
        if (!statuses.isEmpty() && (!has(statuses, str(l, "st"))
                || !bool(l, "fo") && statuses.stream().anyMatch(s -> store.statusName(s).equals("FORECLOSURE")))) {
            return false;
        }
        if (p.has("ld") && listed(l).toString().compareTo(p.get("ld")) < 0
                || p.has("omd") && listed(l).toString().compareTo(p.get("omd")) <= 0
                || "0".equals(p.get("co")) && bool(l, "co")
                || on(p, "f") && !bool(l, "f") || on(p, "fo") && !bool(l, "fo")
                || on(p, "oh") && !l.has("ohDays") && !l.has("bohDays") || on(p, "n") && num(l, "dom") > 7) {
            return false;
        }
        List<String> mls = p.all("mls");
        String query = null;
        JsonObject item = p.object("search_item");
        if (item != null && item.has("type")) {
            String itemType = item.get("type").getAsString();
            String q = item.has("q") ? item.get("q").getAsString() : null;
            if (itemType.equalsIgnoreCase("LISTING") && (item.has("mls") || q != null)) {
                mls.add(item.has("mls") ? item.get("mls").getAsString() : q);
            } else if (itemType.equalsIgnoreCase("SERVER_AREA") || itemType.equalsIgnoreCase("FILTER")) {
                query = q;
            }
        }
        List<String> uids = p.all("uid");
        return (mls.isEmpty() || mls.contains(str(l, "mls")))
                && (!p.has("mls_id") || num(l, "mlsId") == p.num("mls_id", 0))
                && (uids.isEmpty() || uids.contains(str(l, "iu")))
                && (!p.has("agent") || p.get("agent").equalsIgnoreCase(str(l, "aid")))
                && (!p.has("city") || p.get("city").equalsIgnoreCase(str(l, "c")))
                && (!p.has("zip_code") || p.get("zip_code").equals(str(l, "z")))
                && (!p.has("address") || contains(str(l, "a"), p.get("address")))
                && (query == null || query.equals(str(l, "mls")) || query.equalsIgnoreCase(str(l, "c"))
                    || query.equals(str(l, "z")) || contains(str(l, "a"), query));
    }

    /** True unless the key is on and the listing is not on that list of the account. */
    private static boolean listed(JsonObject account, Http.Params p, String key, String list, JsonObject l) {
        if (!on(p, key)) {
            return true;
        }
        if (account == null) {
            return false;
        }
        synchronized (account) {
            for (JsonElement item : account.has(list) ? account.getAsJsonArray(list) : new JsonArray()) {
                if (str(item.getAsJsonObject(), "mls").equals(str(l, "mls"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean within(Http.Params p, String key, double value) {
        return value >= p.num("min_" + key, -Double.MAX_VALUE) && value <= p.num("max_" + key, Double.MAX_VALUE);
    }

    private static boolean on(Http.Params p, String key) {
        return "1".equals(p.get(key)) || "true".equalsIgnoreCase(p.get(key));
    }

    private static boolean has(List<String> values, String value) {
        return values.stream().anyMatch(value::equalsIgnoreCase);
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static Comparator<JsonObject> order(String sortBy) {
        String sort = sortBy == null || sortBy.isEmpty() ? "price_desc" : sortBy;
        String key = sort.startsWith("sqft") ? "fsf" : sort.startsWith("date") ? "dom" : "lp";
        Comparator<JsonObject> order = Comparator.comparingDouble(l -> num(l, key));
        // newer listings have fewer days on market
        if (key.equals("dom") != sort.endsWith("desc")) {
            order = order.reversed();
        }
        return order.thenComparingInt(l -> l.get("id").getAsInt());
    }

    /** The rings ([longitude, latitude] points) of each polygon of a GeoJSON Feature or geometry. */
    static List<List<double[][]>> polygons(String geoJson) {
        if (geoJson == null || geoJson.isEmpty()) {
            return null;
        }
        JsonObject o = JsonParser.parseString(geoJson).getAsJsonObject();
        o = o.has("geojson") ? o.getAsJsonObject("geojson") : o;
        o = o.has("geometry") ? o.getAsJsonObject("geometry") : o;
        JsonArray coordinates = o.getAsJsonArray("coordinates");
        List<List<double[][]>> polygons = new ArrayList<>();
        if (o.get("type").getAsString().equals("MultiPolygon")) {
            coordinates.forEach(c -> polygons.add(rings(c.getAsJsonArray())));
        } else {
            polygons.add(rings(coordinates));
        }
        return polygons;
    }

    private static List<double[][]> rings(JsonArray polygon) {
        List<double[][]> rings = new ArrayList<>();
        for (JsonElement r : polygon) {
            JsonArray ring = r.getAsJsonArray();
            double[][] points = new double[ring.size()][];
            for (int i = 0; i < points.length; i++) {
                JsonArray point = ring.get(i).getAsJsonArray();
                points[i] = new double[] {point.get(0).getAsDouble(), point.get(1).getAsDouble()};
            }
            rings.add(points);
        }
        return rings;
    }

    /** Inside the outer ring of some polygon and outside its holes. */
    private static boolean inside(List<List<double[][]>> polygons, double lat, double lon) {
        for (List<double[][]> polygon : polygons) {
            boolean in = contains(polygon.get(0), lat, lon);
            for (int i = 1; in && i < polygon.size(); i++) {
                in = !contains(polygon.get(i), lat, lon);
            }
            if (in) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(double[][] ring, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][1] > lat) != (ring[j][1] > lat)
                    && lon < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    private JsonObject annotation(JsonObject l, String base) {
        JsonObject a = l.deepCopy();
        for (String key : new String[] {"dom", "ohDays", "bohDays", "remarks", "features"}) {
            a.remove(key);
        }
        String uid = str(l, "iu");
        String page = base + "/listings/" + uid;
        a.addProperty("ld", listed(l).toString());
        a.addProperty("d", listed(l).toString());
        a.addProperty("omd", listed(l).toString());
        a.addProperty("n", num(l, "dom") <= 7);
        a.add("oh", dates(l, "ohDays"));
        a.add("boh", dates(l, "bohDays"));
        if (num(l, "ic") > 0) {
            // the folder is the uid without its last three characters, as HomeAnnotation.buildImageUrl makes it
            a.addProperty("i", String.format("%s/listing/image/%s/%s/m/%s/%s-1.jpg", base, store.shortCode,
                    str(l, "mlsId"), uid.length() > 3 ? uid.substring(0, uid.length() - 3) : uid, uid));
        }
        a.addProperty("u", page);
        a.addProperty("su", page + "/showing");
        a.addProperty("eu", page + "/share");
        a.addProperty("ldp", page + "/details");
        return a;
    }

    private static LocalDate listed(JsonObject l) {
        return LocalDate.now().minusDays((long) num(l, "dom"));
    }

    private static JsonArray dates(JsonObject l, String key) {
        JsonArray dates = new JsonArray();
        if (l.has(key)) {
            l.getAsJsonArray(key).forEach(d -> dates.add(LocalDate.now().plusDays(d.getAsLong()).toString()));
        }
        return dates;
    }

    private JsonObject amenities(JsonObject l) {
        String[][] names = {{"Coffee", "Espresso Bar", "Tea House"}, {"Diner", "Pizzeria", "Taqueria"},
                {"Cinema", "Bowling", "Park"}, {"Elementary School", "Middle School", "High School"},
                {"Grocery", "Hardware Store", "Mall"}};
        String[] keys = {"coffee", "food", "fun", "schools", "shopping"};
        JsonObject result = new JsonObject();
        for (int c = 0; c < keys.length; c++) {
            JsonArray places = new JsonArray();
            for (int k = 0; k < 3; k++) {
                double angle = Math.toRadians(c * 72 + k * 24), r = 0.002 * (k + 1);
                JsonObject place = new JsonObject();
                place.addProperty("name", names[c][k]);
                place.addProperty("latitude", num(l, "lt") + r * Math.sin(angle));
                place.addProperty("longitude", num(l, "ln") + r * Math.cos(angle));
                places.add(place);
            }
            result.add(keys[c], places);
        }
        return result;
    }

    private JsonObject details(JsonObject l, String base) {
        String page = base + "/listings/" + str(l, "iu");
        boolean rental = store.statusName(str(l, "st")).equals("RENTAL");
        String type = store.propertyTypes.get(l.get("pt").getAsInt());
        JsonObject header = new JsonObject();
        header.addProperty("title", title(l));
        header.addProperty("subtitle", str(l, "c") + ", " + str(l, "s") + " " + str(l, "z"));
        header.addProperty("price", money(num(l, "lp")) + (rental ? "/mo" : ""));
        header.addProperty("status", str(l, "st"));

        JsonArray overview = new JsonArray();
        overview.add(widget("Summary", "items", items("Price", header.get("price").getAsString(), "Bedrooms", str(l, "br"),
                "Bathrooms", str(l, "ba"), "Square feet", str(l, "fsf"), "Year built", str(l, "yb"),
                "Lot size", num(l, "ac") > 0 ? str(l, "ac") + " acres" : "", "Property type", type,
                "HOA dues", num(l, "mthdue") > 0 ? money(num(l, "mthdue")) + "/mo" : "",
                "MLS #", str(l, "mls"), "Days on market", str(l, "dom"))));
        overview.add(widget("Remarks", "text", new JsonPrimitive(str(l, "remarks"))));
        JsonArray openHouses = dates(l, "ohDays");
        if (openHouses.size() > 0) {
            overview.add(widget("OpenHouse", "dates", openHouses));
        }
        if (!rental) {
            JsonObject mortgage = widget("MortgageCalc", "price", new JsonPrimitive(num(l, "lp")));
            mortgage.addProperty("taxes", num(l, "ptyr"));
            mortgage.addProperty("hoa", num(l, "mthdue"));
            overview.add(mortgage);
        }
        JsonObject commute = widget("CommuteTime", "latitude", l.get("lt"));
        commute.add("longitude", l.get("ln"));
        overview.add(commute);

        JsonArray features = new JsonArray();
        JsonObject highlights = widget("Features", "values", l.getAsJsonArray("features"));
        highlights.addProperty("title", "Highlights");
        features.add(highlights);
        JsonObject map = widget("Map", "latitude", l.get("lt"));
        map.add("longitude", l.get("ln"));
        map.addProperty("amenitiesUrl", page + "/amenities");
        features.add(map);

        JsonArray more = new JsonArray();
        more.add(widget("Disclosure", "text", new JsonPrimitive("Listing courtesy of " + str(l, "b") + ". Information from "
                + store.mlsName + " is deemed reliable but not guaranteed.")));
        JsonArray actions = new JsonArray();
        actions.add(action(3, "Virtual tour", page + "/tour"));
        actions.add(action(4, "Seller's disclosure", page + "/disclosure.pdf"));
        if (!rental) {
            actions.add(action(7, "Get pre-approved", null));
        }
        actions.add(action(2, "Edit photos", "photoupload://" + base + "/photos/" + str(l, "iu")));
        more.add(widget("Actions", "actions", actions));

        JsonArray tabs = new JsonArray();
        tabs.add(tab("Overview", overview));
        tabs.add(tab("Features", features));
        tabs.add(tab("More", more));
        JsonObject details = new JsonObject();
        details.add("header", header);
        details.add("tabs", tabs);
        return details;
    }

    private static JsonObject widget(String type, String key, JsonElement value) {
        JsonObject widget = new JsonObject();
        widget.addProperty("type", type);
        if (key != null) {
            widget.add(key, value);
        }
        return widget;
    }

    /** Label/value pairs, leaving out empty and zero values. */
    private static JsonArray items(String... pairs) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < pairs.length; i += 2) {
            if (!pairs[i + 1].isEmpty() && !pairs[i + 1].matches("0(\\.0)?")) {
                JsonObject item = new JsonObject();
                item.addProperty("label", pairs[i]);
                item.addProperty("value", pairs[i + 1]);
                items.add(item);
            }
        }
        return items;
    }

    private static JsonObject action(int type, String title, String url) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        action.addProperty("title", title);
        if (url != null) {
            action.addProperty("url", url);
        }
        return action;
    }

    private static JsonObject tab(String title, JsonArray widgets) {
        JsonObject tab = new JsonObject();
        tab.addProperty("title", title);
        tab.add("widgets", widgets);
        return tab;
    }

    private String page(JsonObject l, String page, String base) {
        String heading = Map.of("showing", "Request a showing", "share", "Share this listing", "tour", "Virtual tour")
                .getOrDefault(page, money(num(l, "lp")));
        JsonElement image = annotation(l, base).get("i");
        String photo = image == null ? "" : "<img src=\"" + image.getAsString() + "\" alt=\"Photo\">";
        return String.format("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
                + "<h1>%s</h1><h2>%s</h2><p>%s, %s %s</p><p>%s beds, %s baths, %s sq ft</p>%s<p>%s</p>"
                + "<p>Listing courtesy of %s. MLS# %s</p></body></html>", html(title(l)), html(heading), html(title(l)),
                html(str(l, "c")), str(l, "s"), str(l, "z"), str(l, "br"), str(l, "ba"), str(l, "fsf"), photo,
                html(str(l, "remarks")), html(str(l, "b")), str(l, "mls"));
    }

    private void image(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        int size = path.length > 7 ? Math.max(0, SIZES.indexOf(path[5])) : 2;
        int colour = COLOURS[Math.floorMod(path[path.length - 1].hashCode(), COLOURS.length)];
        byte[] png = images.computeIfAbsent(size + ":" + colour,
                k -> Media.png(WIDTHS[size], WIDTHS[size] * 3 / 4, colour));
        Http.send(ex, 200, "image/png", png);
    }

    private static String title(JsonObject l) {
        return bool(l, "ah") ? "Address not disclosed" : str(l, "a");
    }

    private static String money(double value) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setMaximumFractionDigits(0);
        return format.format(value);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String str(JsonObject l, String key) {
        JsonElement v = l.get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                ? new BigDecimal(v.getAsString()).stripTrailingZeros().toPlainString() : v.getAsString();
    }

    private static double num(JsonObject l, String key) {
        return l.has(key) ? l.get(key).getAsDouble() : 0;
    }

    private static boolean bool(JsonObject l, String key) {
        return l.has(key) && l.get(key).getAsBoolean();
    }
}

// Stand-in for the app's server: the mortgage lead form and commute times.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/*
 * The lead form of fragments/MortgageRequestFragment (posted to the app config's
 * mraMortgageRequestUrl) and the commute times of commute/CommuteTimeManager:
 *
 * POST /mortgage/request[/<mlsId>/<mls>]   form name, email, phone, message, kept under
 *     "mortgageRequests" with the listing's mls number -> {"status": "ok"}, or "error" with a
 *     message without an email or phone, or for an unknown listing
 * GET /commute/times?from=<lat>,<lng>&to=<lat>,<lng>   -> {"km": road km, "driving", "transit",
 *     "walking": minutes (at least 1)}; the road is 1.3 times the straight line, travelled at 40,
 *     20 and 5 km/h
 * POST /commute/places   form commutes = the user's places (JSON array), kept under
 *     "commutePlaces" -> {"status": "ok"}
 */
public class ListingActionsHandler {
    private final Store store;

    public ListingActionsHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/mortgage/request", (ex, p) -> {
            String[] path = ex.getRequestURI().getPath().split("/");
            String mls = path.length > 4 ? path[4] : null;
            String error = !p.has("email") && !p.has("phone") ? "An email or phone number is needed"
                    : mls != null && store.listings.stream().noneMatch(l -> l.get("mls").getAsString().equals(mls))
                    ? "No such listing" : null;
            JsonObject request = new JsonObject();
            request.addProperty("listing", mls);
            for (String key : new String[] {"name", "email", "phone", "message"}) {
                request.addProperty(key, p.get(key));
            }
            if (error == null) {
                store.log("mortgageRequests", request);
            }
            JsonObject status = new JsonObject();
            status.addProperty("status", error == null ? "ok" : "error");
            status.addProperty("message", error);
            Http.json(ex, 200, status);
        });
        Http.route(server, "/commute/times", (ex, p) -> {
            String[] from = p.get("from").split(",");
            String[] to = p.get("to").split(",");
            double km = 1.3 * distanceKm(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                    Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            JsonObject times = new JsonObject();
            times.addProperty("km", Math.round(km * 10) / 10d);
            times.addProperty("driving", minutes(km, 40));
            times.addProperty("transit", minutes(km, 20));
            times.addProperty("walking", minutes(km, 5));
            Http.json(ex, 200, times);
        });
        Http.route(server, "/commute/places", (ex, p) -> {
            store.log("commutePlaces", JsonParser.parseString(p.get("commutes")));
            JsonObject status = new JsonObject();
            status.addProperty("status", "ok");
            Http.json(ex, 200, status);
        });
    }

    private static long minutes(double km, double kmPerHour) {
        return Math.max(1, Math.round(km / kmPerHour * 60));
    }

    /** Great-circle distance (haversine) on a 6371 km sphere. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}

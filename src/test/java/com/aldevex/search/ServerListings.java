/*
 * Starts one StubServer lazily and shares it with every later caller, sends a GET or a JSON POST
 * to it through HttpURLConnection, and turns the "listings" array of an answer into HomeAnnotation
 * objects. request and listings are meant to be chained as listings(request(path, body)).
 */
package com.aldevex.search;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** Test helper: the stand-in server's listings endpoints, read as HomeAnnotations. */
public final class ServerListings {
    private static StubServer server;

    private ServerListings() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server; nothing here stops it, so
     * every later call reuses the same instance.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = new StubServer().start(0);
        }
        return server;
    }

    /** GET (body null) or POST a JSON body; the answer as JSON. */
    public static JSONObject request(String pathAndQuery, String jsonBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getBaseUrl() + pathAndQuery).openConnection();
        // With a body, setDoOutput makes the connection a POST; with a null body it stays a GET.
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status of 400 or above, so such an
        // answer fails the calling test instead of being parsed.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static List<HomeAnnotation> listings(JSONObject answer) throws Exception {
        // getJSONArray throws a JSONException if the answer has no "listings" key.
        JSONArray items = answer.getJSONArray("listings");
        List<HomeAnnotation> listings = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Each array entry becomes one HomeAnnotation, in the server's order.
            listings.add(new HomeAnnotation(items.getJSONObject(i), null));
        }
        return listings;
    }
}

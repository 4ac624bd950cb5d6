// Stand-in for the app's server: request parameters and responses shared by its handlers.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each request into a Params and sends JSON or raw responses for the handlers. route wraps a
 * handler so that the query string and the body are parsed first, a RuntimeException from the
 * handler becomes a 400 JSON error, and the exchange is closed in every case. params reads the
 * query string, then a body that starts with "{", a form-encoded body, or the text parts of a
 * multipart body. send sets Content-Type and declares no body, length -1, when the byte array is
 * empty.
 */
public final class Http {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public interface Route {
        void handle(HttpExchange ex, Params p) throws IOException;
    }

    /**
     * Parameters of the query string and of a form or JSON body. Repeated keys, JSON arrays and
     * "key[]" all collect under one name; nested JSON objects are kept whole.
     */
    public static final class Params {
        private final Map<String, List<String>> values = new LinkedHashMap<>();
        private final Map<String, JsonObject> objects = new HashMap<>();
        public byte[] body = new byte[0];

        public List<String> all(String key) {
            List<String> list = new ArrayList<>(values.getOrDefault(key, List.of()));
            list.addAll(values.getOrDefault(key + "[]", List.of()));
            return list;
        }

        /** The values of the grouped form group_<group>_<key> of every group. */
        public List<String> grouped(String key) {
            List<String> list = new ArrayList<>();
            values.forEach((k, v) -> {
                if (k.startsWith("group_") && (k.endsWith("_" + key) || k.endsWith("_" + key + "[]"))) {
                    list.addAll(v);
                }
            });
            return list;
        }

        public String get(String key) {
            List<String> list = all(key);
            return list.isEmpty() ? null : list.get(0);
        }

        public boolean has(String key) {
            String v = get(key);
            return v != null && !v.isEmpty();
        }

        public double num(String key, double otherwise) {
            try {
                return Double.parseDouble(get(key).replaceAll("[$,\\s]", ""));
            } catch (RuntimeException e) {
                return otherwise;
            }
        }

        public JsonObject object(String key) {
            return objects.get(key);
        }

        void add(String key, String value) {
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private Http() {}

    /** Adds a context whose route gets the parsed parameters; a RuntimeException answers 400. */
    public static void route(HttpServer server, String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex, params(ex));
            } catch (RuntimeException e) {
                error(ex, 400, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    public static Params params(HttpExchange ex) throws IOException {
        Params p = new Params();
        addForm(p, ex.getRequestURI().getRawQuery());
        p.body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(p.body, UTF_8);
        if (type.contains("json") || text.trim().startsWith("{")) {
            if (text.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonArray()) {
                        v.getAsJsonArray().forEach(i -> p.add(e.getKey(), i.getAsString()));
                    } else if (v.isJsonObject()) {
                        p.objects.put(e.getKey(), v.getAsJsonObject());
                    } else if (!v.isJsonNull()) {
                        p.add(e.getKey(), v.getAsString());
                    }
                }
            }
        } else if (type.contains("x-www-form-urlencoded")) {
            addForm(p, text);
        } else if (type.contains("multipart/form-data")) {
            // text parts only: name="key", a blank line, the value
            for (String part : text.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
                Matcher m = Pattern.compile("name=\"([^\"]+)\"[^\\r]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*)\r\n$", Pattern.DOTALL).matcher(part);
                if (m.find()) {
                    p.add(m.group(1), m.group(2));
                }
            }
        }
        return p;
    }

    private static void addForm(Params p, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            p.add(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** The root URL the client used, so links in answers lead back to this server. */
    public static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    public static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    public static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        json(ex, code, body);
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

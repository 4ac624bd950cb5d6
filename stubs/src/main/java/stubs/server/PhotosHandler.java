// Stand-in for the app's server: a listing's photos as its agent edits them.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The photo upload action of a listing's details (photoupload://<base>/photos/<uid>):
 *
 * GET /photos/<uid>   photo options: {canAdd, canEdit, canDelete, addAction, editAction, deleteAction,
 *     titleField {label, maxLength, inputMode (2: free text with suggestions), required, options
 *     [[value, label]]}, descField {label, maxLength}, photos [{id, url, title, description}]}; a
 *     listing starts with its first photo
 * POST /photos/<uid>/add?title=&description=   multipart file field "photo", stored and served at
 *     /photos/<uid>/<id>.img -> {"status": "ok"}, or "error" without a title or an image
 * POST /photos/<uid>/edit   form id, title, description ("" keeps it) -> status
 * POST /photos/<uid>/delete   form id -> status, "error" for an unknown id
 */
public class PhotosHandler {
    private final Store store;
    private final Map<String, JsonArray> photos = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public PhotosHandler(Store store) {
        this.store = store;
    }

    public void register(HttpServer server) {
        Http.route(server, "/photos/", (ex, p) -> {
            String[] path = ex.getRequestURI().getPath().split("/");
            String uid = path[2];
            String action = path.length > 3 ? path[3] : "";
            String base = Http.baseUrl(ex) + "/photos/" + uid;
            JsonArray list;
            synchronized (this) {
                list = photos.computeIfAbsent(uid, u -> initial(u, Http.baseUrl(ex)));
            }
            if (action.endsWith(".img")) {
                byte[] file = files.get(uid + "/" + action);
                if (file == null) {
                    Http.error(ex, 404, "No such photo");
                } else {
                    Http.send(ex, 200, "image/png", file);
                }
                return;
            }
            String error = null;
            synchronized (this) {
                JsonObject photo = find(list, p.get("id"));
                if (action.equals("add")) {
                    byte[] file = filePart(p.body);
                    error = !p.has("title") ? "A photo title is required" : file == null ? "No image was sent" : null;
                    if (error == null) {
                        String id = String.valueOf(System.nanoTime());
                        files.put(uid + "/" + id + ".img", file);
                        photo = new JsonObject();
                        photo.addProperty("id", id);
                        photo.addProperty("url", base + "/" + id + ".img");
                        photo.addProperty("title", p.get("title"));
                        photo.addProperty("description", p.has("description") ? p.get("description") : "");
                        list.add(photo);
                    }
                } else if (action.equals("edit") || action.equals("delete")) {
                    error = photo == null ? "No such photo" : null;
                    if (photo != null && action.equals("delete")) {
                        list.remove(photo);
                    } else if (photo != null) {
                        photo.addProperty("title", p.get("title"));
                        if (p.has("description")) {
                            photo.addProperty("description", p.get("description"));
                        }
                    }
                } else {
                    Http.json(ex, 200, options(base, list));
                    return;
                }
            }
            JsonObject status = new JsonObject();
            status.addProperty("status", error == null ? "ok" : "error");
            status.addProperty("message", error);
            Http.json(ex, 200, status);
        });
    }

    private JsonArray initial(String uid, String root) {
        JsonArray list = new JsonArray();
        JsonObject listing = store.listingByUid(uid);
        if (listing != null && listing.has("ic") && listing.get("ic").getAsInt() > 0) {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", "1");
            photo.addProperty("url", String.format("%s/listing/image/%s/%s/m/%s/%s-1.jpg", root, store.shortCode,
                    listing.get("mlsId").getAsString(), uid.substring(0, uid.length() - 3), uid));
            photo.addProperty("title", "Front");
            photo.addProperty("description", "");
            list.add(photo);
        }
        return list;
    }

    private static JsonObject find(JsonArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                return list.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** The bytes of the multipart part named "photo", or null. */
    private static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"photo\"");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf("\r\n--", start + 4);
        return end < 0 || end == start + 4 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static JsonObject options(String base, JsonArray list) {
        JsonObject options = JsonParser.parseString("{canAdd: true, canEdit: true, canDelete: true,"
                + " titleField: {label: 'Title', maxLength: 40, inputMode: 2, required: true,"
                + " options: [['Front', 'Front'], ['Kitchen', 'Kitchen'], ['Living room', 'Living room']]},"
                + " descField: {label: 'Description', maxLength: 200}}").getAsJsonObject();
        options.addProperty("addAction", base + "/add");
        options.addProperty("editAction", base + "/edit");
        options.addProperty("deleteAction", base + "/delete");
        options.add("photos", list);
        return options;
    }
}

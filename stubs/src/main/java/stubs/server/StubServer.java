// Stand-in for the app's server (which can't be had): a small HTTP server on 127.0.0.1 with its own data.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts one handler per area on a loopback port. Besides the areas' endpoints it answers
 * GET /stub/settings, POST /stub/settings (a JSON object merged into the settings) and
 * GET /stub/log/&lt;area&gt; (what an area logged), for runs and tests that steer it.
 */
public class StubServer {
    private final Store store;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer() {
        this(new Store(Store.defaultDir()));
    }

    public StubServer(Store store) {
        this.store = store;
    }

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        new ListingsHandler(store).register(server);
        new ReviewHandler(store).register(server);
        new ChatHandler(store).register(server);
        new AccountsHandler(store).register(server);
        new AgentsHandler(store).register(server);
        new SearchHandler(store).register(server);
        Http.route(server, "/stub/", (ex, p) -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/stub/log/")) {
                Http.json(ex, 200, store.logged(path.substring("/stub/log/".length())));
                return;
            }
            if (p.body.length > 0) {
                JsonObject changes = JsonParser.parseString(new String(p.body, Http.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                    store.set(e.getKey(), e.getValue());
                }
            }
            Http.json(ex, 200, store.settings());
        });
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on " + s.getBaseUrl());
    }
}

// Stand-in for the app's server (which can't be had): a small HTTP server on 127.0.0.1 with its own data.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts one handler per area on a loopback port. Besides the areas' endpoints it answers
 * GET /stub/settings, POST /stub/settings (a JSON object merged into the settings) and
 * GET /stub/log/&lt;area&gt; (what an area logged), for runs and tests that steer it.
 * Its port also answers TLS (the app moves some http URLs to https), with the certificate of
 * stubs/data/tls.p12 for 127.0.0.1, made with: keytool -genkeypair -alias stub -keyalg RSA
 * -keysize 2048 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost -validity 36500 -storetype PKCS12
 * -keystore tls.p12 -storepass stubpass. Clients trust it through trustContext().
 */
public class StubServer {
    private final Store store;
    private HttpServer server;
    private ExecutorService pool;
    private ServerSocket front;
    private ExecutorService pipes;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public StubServer() {
        this(new Store(Store.defaultDir()));
    }

    public StubServer(Store store) {
        this.store = store;
    }

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public StubServer start(int port) throws IOException {
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        server = new Both(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), tls);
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
        new ContactsHandler(store).register(server);
        new AgentsHandler(store).register(server);
        new SearchHandler(store).register(server);
        new ListingActionsHandler(store).register(server);
        new SavedSearchHandler(store).register(server);
        new PhotosHandler(store).register(server);
        new OnBoardingFlowHandler(store).register(server);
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
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pipes = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-front");
            t.setDaemon(true);
            return t;
        });
        pipes.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    clients.add(client);
                    try {
                        pipes.execute(() -> serve(client));
                    } catch (RejectedExecutionException e) {
                        // accepted as stop() ran: ended now, not at the client's read timeout
                        client.close();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    /** Hands a connection to the plain server, or to the TLS one when it starts with a TLS handshake (0x16). */
    private void serve(Socket client) {
        try (Socket from = client) {
            int first = from.getInputStream().read();
            if (first < 0) {
                return;
            }
            HttpServer target = first == 0x16 ? ((Both) server).tls : ((Both) server).plain;
            try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort())) {
                backend.getOutputStream().write(first);
                pipes.execute(() -> pipe(backend, from));
                pipe(from.getInputStream(), backend.getOutputStream());
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            clients.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            pipe(from.getInputStream(), to.getOutputStream());
            to.close();
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    /** The stand-in's certificate as a server's key or as what a client trusts. */
    private static SSLContext context(boolean server) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(Files.newInputStream(Store.defaultDir().resolve("tls.p12")), "stubpass".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, "stubpass".toCharArray());
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** For clients (tests) that reach the stand-in over https: trusts its certificate. */
    public static SSLContext trustContext() throws IOException {
        return context(false);
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        if (server != null) {
            try {
                front.close();
            } catch (IOException e) {
                // already closed
            }
            // requests in flight end now, not at their client's read timeout
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            server.stop(0);
            pool.shutdownNow();
            pipes.shutdownNow();
            server = null;
        }
    }

    /** The plain and the TLS server as one: what is set up on it goes to both. */
    private static class Both extends HttpServer {
        final HttpServer plain;
        final HttpServer tls;

        Both(HttpServer plain, HttpServer tls) {
            this.plain = plain;
            this.tls = tls;
        }

        @Override
        public void bind(InetSocketAddress address, int backlog) throws IOException {
            plain.bind(address, backlog);
        }

        @Override
        public void start() {
            plain.start();
            tls.start();
        }

        @Override
        public void setExecutor(Executor executor) {
            plain.setExecutor(executor);
            tls.setExecutor(executor);
        }

        @Override
        public Executor getExecutor() {
            return plain.getExecutor();
        }

        @Override
        public void stop(int delay) {
            plain.stop(delay);
            tls.stop(delay);
        }

        @Override
        public HttpContext createContext(String path, HttpHandler handler) {
            tls.createContext(path, handler);
            return plain.createContext(path, handler);
        }

        @Override
        public HttpContext createContext(String path) {
            tls.createContext(path);
            return plain.createContext(path);
        }

        @Override
        public void removeContext(String path) {
            plain.removeContext(path);
            tls.removeContext(path);
        }

        @Override
        public void removeContext(HttpContext context) {
            removeContext(context.getPath());
        }

        @Override
        public InetSocketAddress getAddress() {
            return plain.getAddress();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on " + s.getBaseUrl());
    }
}

package standin;

import com.cyvotor.eventphotos.Constants;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's cloud server code (not to be had) and for the outside host of the
 * connectivity check: a small HTTP server on the loopback address, at the port of the setting
 * http.proxyPort (default 8765). It answers
 * - POST /httpValidateShareCode, as a plain request (Retrofit) and as the callable of the same name
 *   (FirebaseFunctions): body {"data":{"code":...}}; 200 {"result": eventId} when an event's
 *   shareCode or shareCodes holds the code, else 404 with a callable error;
 * - GET /httpGetProducts: 200 {"result": [the app's product ids]};
 * - GET /generate_204 on any host: 204, the answer ReactiveNetwork's default ping checks for.
 * Events are read from the Firestore stand-in as the app reads them. The runs point the JVM's http
 * proxy (http.proxyHost, http.proxyPort, empty http.nonProxyHosts) here, so the ping and the calls
 * to the base URL reach this server whatever port it runs on.
 */
public final class LocalCloudServer {

    private static final String SERVER_PROPERTY = "standin.LocalCloudServer";
    private static boolean started = false;

    private LocalCloudServer() {
    }

    /**
     * Starts the server once per JVM. Robolectric may load this class again in another sandbox: the
     * running server, kept in the system properties, then answers from that sandbox's classes.
     */
    public static void start() {
        synchronized (LocalCloudServer.class) {
            if (started) {
                return;
            }
            Map<Object, Object> properties = System.getProperties();
            synchronized (properties) {
                HttpServer server = (HttpServer) properties.get(SERVER_PROPERTY);
                if (server != null) {
                    server.removeContext("/");
                } else {
                    server = create();
                    properties.put(SERVER_PROPERTY, server);
                }
                server.createContext("/", LocalCloudServer::handle);
            }
            started = true;
        }
    }

    private static HttpServer create() {
        int port = Integer.getInteger("http.proxyPort", 8765);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "LocalCloudServer");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes the daemon state of the thread that starts it,
            // so a daemon thread starts it and the server never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Local cloud server could not start on port " + port, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && "/generate_204".equals(path)) {
                exchange.sendResponseHeaders(204, -1);
            } else if ("POST".equals(method) && "/httpValidateShareCode".equals(path)) {
                validateShareCode(exchange);
            } else if ("GET".equals(method) && "/httpGetProducts".equals(path)) {
                send(exchange, 200, Collections.singletonMap("result", Arrays.asList(
                        Constants.kPurchaseComplimentaryProductId,
                        Constants.kPurchaseStreamProductId,
                        Constants.kPurchaseSubscriptionProductId)));
            } else {
                sendError(exchange, 404, "NOT_FOUND", "No such endpoint");
            }
        } catch (Exception e) {
            sendError(exchange, 500, "INTERNAL", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void validateShareCode(HttpExchange exchange) throws Exception {
        JsonElement body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            body = null;
        }
        JsonElement data = body != null && body.isJsonObject() ? body.getAsJsonObject().get("data") : null;
        JsonElement code = data != null && data.isJsonObject() ? data.getAsJsonObject().get("code") : null;
        if (code == null || !code.isJsonPrimitive() || code.getAsString().isEmpty()) {
            sendError(exchange, 400, "INVALID_ARGUMENT", "A code is required");
            return;
        }
        String eventId = findEventIdByCode(code.getAsString());
        if (eventId == null) {
            sendError(exchange, 404, "NOT_FOUND", "No event with this code");
        } else {
            send(exchange, 200, Collections.singletonMap("result", eventId));
        }
    }

    /**
     * The id of an event whose shareCode is the code or whose shareCodes has it (with a role above
     * zero, as joinEventByCode asks), or null.
     */
    private static String findEventIdByCode(String code) throws Exception {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        QuerySnapshot snapshot = Tasks.await(store.collection("events")
                .whereEqualTo("shareCode", code).limit(1).get(), 10, TimeUnit.SECONDS);
        if (snapshot.isEmpty()) {
            snapshot = Tasks.await(store.collection("events")
                    .whereGreaterThan("shareCodes." + code, 0).limit(1).get(), 10, TimeUnit.SECONDS);
        }
        return snapshot.isEmpty() ? null : snapshot.getDocuments().get(0).getId();
    }

    private static void sendError(HttpExchange exchange, int status, String name, String message) throws IOException {
        Map<String, String> error = new HashMap<>();
        error.put("status", name);
        error.put("message", message);
        send(exchange, status, Collections.singletonMap("error", error));
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

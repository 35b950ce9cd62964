/*
 * One HTTPS server is bound on the first start, and each later start only swaps the static current
 * instance its handler forwards to, so every request sees the newest tokens, notices, receipts and
 * files. The companion path answers 401 without a Bearer token from issueToken; a GET offers the
 * lowest queued delivery id while enabled, and a POST records delivery_id:receipt and drops that
 * notice.
 */
package ir.galdedor.radif.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the app maker's server galdedor.ir, which can't be had: an HTTPS server on
 * 127.0.0.1:443 (the JVM's hosts file points galdedor.ir here; its certificate is self-signed and
 * in the JVM's trust store). It serves the companion endpoint from its own state (issued tokens,
 * queued notices, received receipts) and any static file put on it, such as a live-update manifest
 * and bundle.
 */
public final class GaldedorHost {
    private static GaldedorHost current;

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final ConcurrentSkipListSet<Long> notices = new ConcurrentSkipListSet<>();
    public final List<String> receipts = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile boolean enabled = true;
    private long lastDelivery;

    /** Starts the server once per process and gives it fresh state. */
    public static synchronized GaldedorHost start() throws Exception {
        if (current == null) {
            char[] password = "radif-host".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(System.getProperty("radif.host.keystore"))) {
                keys.load(input, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> current.handle(exchange));
            server.start();
        }
        current = new GaldedorHost();
        return current;
    }

    /** A new 43-character token, as the server gives one to the web layer. */
    public String issueToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.add(token);
        return token;
    }

    /** Queues a notice for the companion check and returns its delivery id. */
    public synchronized long queueNotice() {
        notices.add(++lastDelivery);
        return lastDelivery;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/api/radif-companion-background.php")) {
                byte[] file = files.get(path);
                answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject body = new JSONObject().put("enabled", enabled);
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] parts = pair.split("=", 2);
                    form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
                // A POST without delivery_id is recorded as delivery 0; a non-numeric one ends in
                // the 500 answer.
                long delivery = Long.parseLong(form.getOrDefault("delivery_id", "0"));
                receipts.add(delivery + ":" + form.get("receipt"));
                notices.remove(delivery);
                body.put("recorded", true);
            } else if (enabled && !notices.isEmpty()) {
                body.put("notification", new JSONObject().put("delivery_id", notices.first()));
            }
            answer(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            answer(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}

// Stand-in for the one-time secrets web API that ms.sj.ots.utils.Ots calls: a JDK HTTP server on
// 127.0.0.1 that keeps the secrets in memory, for runs and tests on this machine.
// Start: java stubs/api/SecretsApi.java 8080 (then give the app -Dots.api=http://127.0.0.1:8080/api/v1/)
//   POST /api/v1/share        secret, passphrase (optional)  -> {"secret_key": KEY}
//   POST /api/v1/secret/KEY   passphrase (optional)          -> {"value": SECRET}, and the secret is gone
//   an unknown key or another passphrase                     -> 404 {"message": ...}
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class SecretsApi {

    private static final String SECRET_PATH = "/api/v1/secret/";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Serves the API on 127.0.0.1 and the given port, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        // key -> { secret, passphrase or null }
        Map<String, String[]> secrets = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/api/v1/share", exchange -> {
            Map<String, String> form = form(exchange);
            if (form.get("secret") == null) {
                reply(exchange, 400, "message", "No secret given");
                return;
            }
            String key = new BigInteger(130, RANDOM).toString(36);
            secrets.put(key, new String[] { form.get("secret"), form.get("passphrase") });
            reply(exchange, 200, "secret_key", key);
        });

        server.createContext(SECRET_PATH, exchange -> {
            String key = exchange.getRequestURI().getPath().substring(SECRET_PATH.length());
            String[] stored = secrets.get(key);
            if (stored == null || !Objects.equals(stored[1], form(exchange).get("passphrase"))
                    || !secrets.remove(key, stored)) {
                reply(exchange, 404, "message", "Unknown secret");
                return;
            }
            reply(exchange, 200, "value", stored[0]);
        });

        server.start();
        return server;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String name, String value) throws IOException {
        StringBuilder json = new StringBuilder("{\"").append(name).append("\":\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        byte[] body = json.append("\"}").toString().getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

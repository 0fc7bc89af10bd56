// Stand-in for the portal's /android-push/* endpoints (https://portal.example), which are not on this
// host. It keeps sessions, the Firebase settings it hands out and the phones' registrations, on
// 127.0.0.1:443; settings point the portal's names at it (a hosts file) and trust its self-signed key
// (a trust store), both given to the tests' JVM by pom.xml.
package com.rentaro.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class Portal {
    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String csrf = UUID.randomUUID().toString();
        final String account;

        Session(String account) { this.account = account; }

        String cookie() { return "session=" + id; }
    }

    static final class Registration {
        String proof, token, binding, account;
        boolean interactive;
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    final Set<String> disabledAccounts = ConcurrentHashMap.newKeySet();
    final List<String> pushedTokens = new CopyOnWriteArrayList<>();
    volatile JSONObject firebase;
    private final HttpsServer server;

    Portal() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/android-push/", this::handle);
        server.start();
    }

    Session login(String account) {
        Session session = new Session(account);
        sessions.put(session.id, session);
        return session;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/android-push/config")) {
                JSONObject settings = firebase;
                reply(exchange, settings == null ? new JSONObject().put("enabled", false)
                        : new JSONObject().put("enabled", true).put("firebase", settings));
                return;
            }
            Session session = session(exchange.getRequestHeaders().getFirst("Cookie"));
            if (session == null || !"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Location", "/login");
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            if (!session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                reply(exchange, failure("Невалидна сесия. Презаредете страницата."));
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/android-push/register")) register(exchange, session, body);
            else if (path.equals("/android-push/revoke")) {
                Registration registration = registrations.get(body.optString("installation_id"));
                if (registration != null && registration.account.equals(session.account)) registrations.remove(body.optString("installation_id"));
                reply(exchange, new JSONObject().put("ok", true));
            } else if (path.equals("/android-push/test")) {
                boolean sent = false;
                for (Registration registration : registrations.values()) {
                    if (!registration.account.equals(session.account)) continue;
                    pushedTokens.add(registration.token);
                    sent = true;
                }
                reply(exchange, sent ? new JSONObject().put("ok", true).put("message", "Изпратихме тестово известие.")
                        : failure("Няма свързан телефон."));
            } else exchange.sendResponseHeaders(404, -1);
        } catch (Exception exception) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private void register(HttpExchange exchange, Session session, JSONObject body) throws Exception {
        String installation = body.getString("installation_id");
        Registration known = registrations.get(installation);
        if (known != null && !known.proof.equals(body.getString("proof"))) {
            reply(exchange, failure("Телефонът не може да бъде потвърден."));
            return;
        }
        if (disabledAccounts.contains(session.account)) {
            reply(exchange, failure("Известията за този профил са изключени.").put("disabled", true));
            return;
        }
        Registration registration = new Registration();
        registration.proof = body.getString("proof");
        registration.token = body.getString("token");
        registration.interactive = body.getBoolean("interactive");
        registration.account = session.account;
        registration.binding = UUID.randomUUID().toString();
        registrations.put(installation, registration);
        exchange.getResponseHeaders().add("Set-Cookie", "push_binding=" + registration.binding + "; Path=/; Secure; HttpOnly");
        reply(exchange, new JSONObject().put("ok", true).put("binding", registration.binding));
    }

    private Session session(String cookies) {
        if (cookies == null) return null;
        for (String cookie : cookies.split(";\\s*"))
            if (cookie.startsWith("session=")) return sessions.get(cookie.substring("session=".length()));
        return null;
    }

    private static JSONObject failure(String error) throws Exception {
        return new JSONObject().put("ok", false).put("error", error);
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws java.io.IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

/*
 * Stand-in for the administration server and the collector API, so that the program runs on this
 * machine. Run with the JDK alone: java stubs/AdminCollectorStub.java <admin port> <collector port>
 *
 * Administration server (first port), under any base path:
 *   .../connect/token  OAuth2 client-credentials token endpoint; a plain sign-in stand-in that
 *                      accepts any client that authenticates with HTTP Basic.
 *   .../api/license    the licence server: it always refuses (403).
 * Collector API (second port):
 *   POST /collectors/api/collectors  with a bearer token issued on the first port and a JSON
 *                      body: 201, and the heartbeat is printed to standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminCollectorStub {

    private static final Set<String> ISSUED_TOKENS = ConcurrentHashMap.newKeySet();

    private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    public static void main(String[] args) throws IOException {
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        admin.createContext("/", AdminCollectorStub::administration);
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        collector.createContext("/collectors/api/collectors", AdminCollectorStub::collectors);
        admin.start();
        collector.start();
        System.out.println("Administration server stand-in on port " + args[0] + ", collector API stand-in on port " + args[1]);
    }

    private static void administration(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/connect/token")) {
            token(exchange);
        } else if (path.endsWith("/api/license")) {
            respond(exchange, 403, "{\"error\": \"access_denied\", \"error_description\": \"this stand-in issues no licence\"}");
        } else {
            respond(exchange, 404, "{\"error\": \"not_found\"}");
        }
    }

    private static void token(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\": \"invalid_request\"}");
            return;
        }
        String credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (credentials == null || credentials.indexOf(':') < 1) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic");
            respond(exchange, 401, "{\"error\": \"invalid_client\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            respond(exchange, 400, "{\"error\": \"unsupported_grant_type\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        ISSUED_TOKENS.add(token);
        // Nothing ever removes a token from ISSUED_TOKENS, so tokens stay accepted until the
        // process ends, whereas expires_in tells an OAuth2 client that each lapses after 3600
        // seconds.
        respond(exchange, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600"
                + (form.containsKey("scope") ? ", \"scope\": \"" + form.get("scope").replace("\"", "") + "\"" : "") + "}");
    }

    private static void collectors(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\": \"method not allowed\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the exact prefix "Bearer " is accepted, while HTTP matches scheme names
        // case-insensitively, so "bearer" gets 401 here.
        if (authorization == null || !authorization.startsWith("Bearer ") || !ISSUED_TOKENS.contains(authorization.substring(7).trim())) {
            respond(exchange, 401, "{\"error\": \"invalid_token\"}");
            return;
        }
        String heartbeat = body(exchange);
        int end = jsonValueEnd(heartbeat, 0);
        if (end < 0 || skipSpace(heartbeat, end) != heartbeat.length()) {
            respond(exchange, 400, "{\"error\": \"the body is not JSON\"}");
            return;
        }
        System.out.println("Heartbeat: " + heartbeat);
        respond(exchange, 201, heartbeat);
    }

    private static String basicCredentials(String authorization) {
        // The scheme must be written exactly "Basic ", though HTTP matches scheme names
        // case-insensitively.
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** @return the position after the JSON value that starts at or after i, or -1 when there is none */
    private static int jsonValueEnd(String text, int i) {
        i = skipSpace(text, i);
        if (i >= text.length()) {
            return -1;
        }
        char first = text.charAt(i);
        if (first == '"') {
            return jsonStringEnd(text, i);
        }
        if (first == '{' || first == '[') {
            char close = first == '{' ? '}' : ']';
            i = skipSpace(text, i + 1);
            if (i < text.length() && text.charAt(i) == close) {
                return i + 1;
            }
            while (true) {
                if (first == '{') {
                    i = jsonStringEnd(text, skipSpace(text, i));
                    i = i < 0 ? -1 : skipSpace(text, i);
                    if (i < 0 || i >= text.length() || text.charAt(i) != ':') {
                        return -1;
                    }
                    i++;
                }
                i = jsonValueEnd(text, i);
                i = i < 0 ? -1 : skipSpace(text, i);
                if (i < 0 || i >= text.length()) {
                    return -1;
                }
                if (text.charAt(i) == close) {
                    return i + 1;
                }
                if (text.charAt(i) != ',') {
                    return -1;
                }
                i++;
            }
        }
        for (String literal : new String[] {"true", "false", "null"}) {
            if (text.startsWith(literal, i)) {
                return i + literal.length();
            }
        }
        Matcher number = JSON_NUMBER.matcher(text).region(i, text.length());
        return number.lookingAt() ? number.end() : -1;
    }

    private static int jsonStringEnd(String text, int i) {
        if (i >= text.length() || text.charAt(i) != '"') {
            return -1;
        }
        for (i++; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                i++;
            } else if (text.charAt(i) == '"') {
                return i + 1;
            }
        }
        return -1;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * Stand-in for the app's API servers, which can't be had here: the reminder schedule
 * (MeloReminderJobService, reminders-api.example) and the notification responses
 * (NotificationActionReceiver and PendingQueue, lessons.example). Not part of the app build.
 *
 *   java stubs/server/ReminderServer.java <port> <reminders.json>
 *
 * The file is {"tokens":["..."],"reminders":[{"id","fireAt" (UTC ISO-8601),"title","body","url"}]}
 * and is read again for every request. It listens on 127.0.0.1:
 *   GET  /api/notifications/reminders/schedule?hours=N  401 without a known Bearer token, else
 *        {"success":true,"schedule":[...]} with the reminders that fire from now to now + N hours
 *   POST /api/notifications/adhd/{id}/respond  {"action":"..."}  logs it and answers 200; 400
 *        without an action
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReminderServer {
    private static final Pattern RESPOND = Pattern.compile("/api/notifications/adhd/([^/]+)/respond");

    private final Path file;

    ReminderServer(Path file) {
        this.file = file;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/ReminderServer.java <port> <reminders.json>");
            System.exit(2);
        }
        ReminderServer api = new ReminderServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", exchange -> {
            try {
                api.handle(exchange);
            } catch (RuntimeException e) {
                api.answer(exchange, 500, "{\"success\":false,\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api, reminders from " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Matcher respond = RESPOND.matcher(path);

        if (exchange.getRequestMethod().equals("GET") && path.equals("/api/notifications/reminders/schedule")) {
            Map<?, ?> data = (Map<?, ?>) new Json(Files.readString(file)).value();
            List<?> tokens = (List<?>) data.get("tokens");
            if (token == null || tokens == null || !tokens.contains(token)) {
                log("GET schedule token=" + token + " -> 401");
                answer(exchange, 401, "{\"success\":false,\"error\":\"unauthorized\"}");
                return;
            }
            String hours = query(exchange, "hours");
            Instant now = Instant.now();
            Instant until = now.plus(Duration.ofMinutes(Math.round(60 * Double.parseDouble(hours == null ? "24" : hours))));
            List<String> schedule = new ArrayList<>();
            for (Object reminder : (List<?>) data.get("reminders")) {
                Instant fireAt = Instant.parse(String.valueOf(((Map<?, ?>) reminder).get("fireAt")));
                if (!fireAt.isBefore(now) && !fireAt.isAfter(until)) schedule.add(Json.write(reminder));
            }
            log("GET schedule hours=" + hours + " token=" + token + " -> 200, " + schedule.size() + " reminder(s)");
            answer(exchange, 200, "{\"success\":true,\"schedule\":[" + String.join(",", schedule) + "]}");
        } else if (exchange.getRequestMethod().equals("POST") && respond.matches()) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object action;
            try {
                action = ((Map<?, ?>) new Json(body).value()).get("action");
            } catch (RuntimeException e) {
                action = null;
            }
            if (!(action instanceof String) || ((String) action).isEmpty()) {
                log("POST respond id=" + respond.group(1) + " body=" + body + " -> 400");
                answer(exchange, 400, "{\"success\":false,\"error\":\"action required\"}");
                return;
            }
            log("POST respond id=" + respond.group(1) + " action=" + action + " token=" + (token == null ? "none" : token) + " -> 200");
            answer(exchange, 200, "{\"success\":true}");
        } else {
            log(exchange.getRequestMethod() + " " + path + " -> 404");
            answer(exchange, 404, "{\"success\":false,\"error\":\"not found\"}");
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** Reads and writes the JSON of the reminders file and the request bodies. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = next();
            skipSpace();
            if (at != text.length()) throw error();
            return value;
        }

        private Object next() {
            skipSpace();
            if (at >= text.length()) throw error();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (peek('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, next());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (peek(']')) return list;
                do {
                    list.add(next());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            if (start == at) throw error();
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else {
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                List<String> fields = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) fields.add(quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return "{" + String.join(",", fields) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                for (Object item : (List<?>) value) items.add(write(item));
                return "[" + String.join(",", items) + "]";
            }
            if (value instanceof String) return quote((String) value);
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
            return String.valueOf(value);
        }
    }
}

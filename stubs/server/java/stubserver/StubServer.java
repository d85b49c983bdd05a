/*
 * Stand-in for the app's backend (HTTP API under <base>api/) and its Reverb (Pusher protocol)
 * server, which this project doesn't have. It keeps its state in memory and listens on loopback
 * only. Tests and the start command start it on the ports that the settings name
 * (SOLVAVO_API_BASE_URL and SOLVAVO_REVERB_PORT, see README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {

    /** One API call: its path parameters, query, body and caller. */
    public static final class Call {
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] rawBody;
        public final JSONObject body;
        final State state;

        Call(String method, HttpExchange exchange, byte[] rawBody, State state) {
            this.method = method;
            this.rawBody = rawBody;
            this.state = state;
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            String text = new String(rawBody, StandardCharsets.UTF_8).trim();
            String type = headers.getOrDefault("content-type", "");
            JSONObject parsed = new JSONObject();
            try {
                if (text.startsWith("{")) {
                    parsed = new JSONObject(text);
                } else if (type.startsWith("application/x-www-form-urlencoded")) {
                    Map<String, String> form = new HashMap<>();
                    parseForm(text, form);
                    parsed = new JSONObject(form);
                }
            } catch (Exception ignored) {
                // A body that does not parse is read as empty.
            }
            this.body = parsed;
        }

        /** The signed-in caller, or null without a valid bearer token. */
        public State.User user() {
            String auth = headers.getOrDefault("authorization", "");
            return auth.startsWith("Bearer ") ? state.userForToken(auth.substring(7)) : null;
        }

        /**
         * The signed-in caller of an account action: 401 without a valid token, 403 when the
         * account is frozen or a winner withdrawal is outstanding.
         */
        public State.User requireUser() {
            State.User user = user();
            if (user == null) {
                throw new HttpError(401, json("message", "Unauthenticated."));
            }
            synchronized (state) {
                if (user.frozen) {
                    throw new HttpError(403, json("error_code", "ACCOUNT_FROZEN", "message", "Account frozen."));
                }
                if (user.winnerOutstandingAmount != null) {
                    throw new HttpError(403, json("error_code", "WINNER_WITHDRAWAL_REQUIRED",
                            "winner_outstanding_amount", user.winnerOutstandingAmount,
                            "message", "Withdraw your winnings first."));
                }
            }
            return user;
        }

        public String require(String field) {
            String value = body.optString(field, "").trim();
            if (value.isEmpty()) {
                throw new HttpError(422, json("message", "The " + field + " field is required."));
            }
            return value;
        }
    }

    /** An API answer other than 200. */
    public static final class HttpError extends RuntimeException {
        public final int status;
        public final JSONObject body;

        public HttpError(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    private static StubServer running;

    /** A JSON object from keys and values in turn; Android's org.json checks its exceptions. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    public final State state = new State();
    public final Reverb reverb;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int httpPort, int wsPort, String appKey) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        reverb = new Reverb(new InetSocketAddress("127.0.0.1", wsPort), appKey);
        AccountApi.register(this);
        AdsApi.register(this);
        RatesApi.register(this);
        Mega5dApi.register(this);
        LiveDrawApi.register(this);
        ChatApi.register(this);
        CallsApi.register(this);
    }

    /**
     * The server of this JVM, started on first use on the ports and app key of the settings.
     */
    public static synchronized StubServer ensureStarted() {
        if (running == null) {
            try {
                int httpPort = URI.create(System.getenv("SOLVAVO_API_BASE_URL")).getPort();
                int wsPort = Integer.parseInt(System.getenv("SOLVAVO_REVERB_PORT"));
                running = new StubServer(httpPort, wsPort, System.getenv("SOLVAVO_REVERB_APP_KEY"));
                running.http.start();
                running.reverb.startAndWait();
            } catch (Exception e) {
                throw new IllegalStateException("Stand-in server did not start: set SOLVAVO_API_BASE_URL, "
                        + "SOLVAVO_REVERB_PORT and SOLVAVO_REVERB_APP_KEY to free loopback ports", e);
            }
        }
        return running;
    }

    /** Adds an endpoint under /api/; {name} segments are read into Call.params. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, "/api/" + path, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    Call call = new Call(route.method, exchange, raw, state);
                    for (int i = 0; i < route.names.size(); i++) {
                        call.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                    }
                    result = route.handler.handle(call);
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new HttpError(404, json("message", "Not found."));
            }
        } catch (HttpError e) {
            status = e.status;
            result = e.body;
        } catch (Exception e) {
            status = 500;
            result = json("message", String.valueOf(e));
        }
        byte[] bytes = result instanceof byte[] ? (byte[]) result : String.valueOf(result).getBytes(StandardCharsets.UTF_8);
        boolean page = result instanceof String && ((String) result).startsWith("<");
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "application/octet-stream"
                : page ? "text/html" : "application/json");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}

// Stand-in for the app SDK's backend endpoints (servers that can't be had), on this machine only
// (127.0.0.1, a free port). start() sets the settings that point the SDK at it: the system
// properties misano.api.baseUrl (attribution) and misano.score.baseUrl (scoring).
//
// POST /v1/attribution: matches the request's device fingerprint against the link clicks
// registered with registerClick (every field a click names must be equal); the latest matching
// click answers with its utm_campaign / utm_campaign_id / utm_source, and no match answers all
// three null (an organic install).
// POST /v1/get-user-score: needs the X-API-TOKEN header (401 without it) and answers
// {"score": s}, s in [0, 1) from the engagement the request reports: sessions per day (half),
// session count (a third) and a paid (non-organic) install (the rest).
// Every request is kept (method, path, token, body) for a run or a test to read.
package replacement.misano;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

public final class BackendServer {
    private static BackendServer running;

    /** Every request received, as "POST /v1/attribution token=... {body}". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> clicks = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/attribution", this::attribution);
        server.createContext("/v1/get-user-score", this::score);
        server.start();
    }

    /** Starts the server once per process and points the SDK's settings at it. */
    public static synchronized BackendServer start() throws IOException {
        if (running == null) running = new BackendServer();
        String base = "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
        System.setProperty("misano.api.baseUrl", base);
        System.setProperty("misano.score.baseUrl", base);
        return running;
    }

    /** Records a link click: the fingerprint fields it was made from and the campaign it carries. */
    public void registerClick(JSONObject fingerprint, String campaign, String campaignId, String source) {
        try {
            clicks.add(new JSONObject()
                .put("fingerprint", fingerprint)
                .put("utm_campaign", campaign)
                .put("utm_campaign_id", campaignId)
                .put("utm_source", source));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
            + " token=" + exchange.getRequestHeaders().getFirst("X-API-TOKEN") + " " + body);
        try {
            return new JSONObject(body);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void attribution(HttpExchange exchange) throws IOException {
        JSONObject request = read(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        JSONObject fingerprint = request.optJSONObject("fingerprint");
        JSONObject match = null;
        synchronized (clicks) {
            for (JSONObject click : clicks) {
                if (fingerprint != null && matches(click.optJSONObject("fingerprint"), fingerprint)) match = click;
            }
        }
        JSONObject response = new JSONObject();
        try {
            response.put("utm_campaign", match == null ? JSONObject.NULL : match.opt("utm_campaign"));
            response.put("utm_campaign_id", match == null ? JSONObject.NULL : match.opt("utm_campaign_id"));
            response.put("utm_source", match == null ? JSONObject.NULL : match.opt("utm_source"));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, response.toString());
    }

    private static boolean matches(JSONObject clickFingerprint, JSONObject fingerprint) {
        if (clickFingerprint == null) return false;
        for (Iterator<String> it = clickFingerprint.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!String.valueOf(clickFingerprint.opt(key)).equals(String.valueOf(fingerprint.opt(key)))) return false;
        }
        return true;
    }

    private void score(HttpExchange exchange) throws IOException {
        JSONObject request = read(exchange);
        String token = exchange.getRequestHeaders().getFirst("X-API-TOKEN");
        if (token == null || token.isEmpty()) {
            send(exchange, 401, "{\"error\":\"missing token\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        double perDay = Math.min(1.0, request.optDouble("avg_sessions_per_day", 0.0) / 5.0);
        double count = Math.min(1.0, request.optInt("sessions_count", 0) / 20.0);
        double paid = "non-organic".equals(request.optString("organic_non_organic")) ? 1.0 : 0.0;
        double score = Math.min(0.999, 0.5 * perDay + 0.333 * count + 0.167 * paid);
        send(exchange, 200, "{\"score\":" + score + "}");
    }
}

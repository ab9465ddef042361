// Replacement for the session-recording SDK's server (no outside host is reachable): a small HTTP
// server on the loopback interface that the SDK's REST client reaches through its relay proxy host
// setting. It answers the recording configuration check with a configuration that names itself as
// the writer host, and accepts and records internal logs and record uploads (multipart).
package replacement.cyvazo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadServer {

    /** One request the server accepted: its path, query and body (the parts of a multipart body). */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;
        public final Map<String, byte[]> parts;

        Received(String method, String path, Map<String, String> query, byte[] body, Map<String, byte[]> parts) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.parts = parts;
        }

        public String part(String name) {
            byte[] bytes = parts.get(name);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(path).append(' ').append(query);
            if (parts.isEmpty()) {
                sb.append(" body=").append(body.length).append(" bytes");
            } else {
                for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                    sb.append(' ').append(e.getKey()).append('=').append(e.getValue().length).append("B");
                }
            }
            return sb.toString();
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean recordingAllowed = true;
    private volatile int failUploadsWith = 0;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rec/check", this::check);
        server.createContext("/rec/log", this::accept);
        server.createContext("/rec/record", this::accept);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received()) {
            if (r.path.equals(path)) result.add(r);
        }
        return result;
    }

    /** Whether the configuration allows recording. */
    public void setRecordingAllowed(boolean allowed) {
        recordingAllowed = allowed;
    }

    /** Uploads are answered with this status (0: accepted) and not recorded. */
    public void failUploadsWith(int status) {
        failUploadsWith = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        received.add(new Received(exchange.getRequestMethod(), "/rec/check", query, new byte[0], Collections.emptyMap()));
        if (query.get("key") == null || query.get("key").isEmpty()) {
            respond(exchange, 400, error("missing_key", "Project key is missing"));
            return;
        }
        try {
            JSONObject config = new JSONObject()
                .put("recordingAllowed", recordingAllowed)
                .put("writerHost", url())
                .put("storeGroup", "default")
                .put("sessionUrlPattern", url() + "/app/session/:visitorId/:sessionId")
                .put("visitorUrlPattern", url() + "/app/visitor/:visitorId")
                .put("mobileData", true)
                .put("recordNetwork", true);
            respond(exchange, 200, config.toString());
        } catch (JSONException e) {
            respond(exchange, 500, error("server_error", e.getMessage()));
        }
    }

    private void accept(HttpExchange exchange) throws IOException {
        if (failUploadsWith != 0) {
            respond(exchange, failUploadsWith, error("unavailable", "Upload refused"));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = contentType != null && contentType.startsWith("multipart/form-data")
            ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
            : Collections.emptyMap();
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange), body, parts));
        respond(exchange, 200, "{\"ok\":true}");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    /** The parts of a multipart body by their disposition name. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                int nameEnd = headers.indexOf('"', nameAt + 6);
                parts.put(headers.substring(nameAt + 6, nameEnd), content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String error(String code, String message) {
        return "{\"ok\":false,\"error\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

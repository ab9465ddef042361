// Replacement for the music sign-in's token-swap backend (no outside host can be reached): a small
// HTTP server on this machine's loopback. A POST of a form with an authorization code gets a fresh
// access token and its lifetime, {"access_token": ..., "token_type": "Bearer", "expires_in": 3600};
// a code is good once, and a missing or reused code gets 400 {"error": "invalid_grant"}.
package replacement.tokenswap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TokenSwapServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String> tokensByCode = new HashMap<>();

  /** Starts the server on a free loopback port. */
  public TokenSwapServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/swap", this::swap);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/swap";
  }

  private void swap(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      respond(exchange, 405, "{\"error\":\"method_not_allowed\"}");
      return;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String code = formValue(body, "code");
    synchronized (tokensByCode) {
      if (code == null || code.isEmpty() || tokensByCode.containsKey(code)) {
        respond(exchange, 400, "{\"error\":\"invalid_grant\"}");
        return;
      }
      String token = UUID.randomUUID().toString().replace("-", "");
      tokensByCode.put(code, token);
      respond(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }
  }

  private static String formValue(String body, String name) {
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private static void respond(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}

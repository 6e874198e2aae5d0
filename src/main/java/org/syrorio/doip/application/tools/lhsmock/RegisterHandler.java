package org.syrorio.doip.application.tools.lhsmock;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP handler of the handle-service mock: the form fields of a POST become the map given to
 * HandleRequest, and the map it returns is written back as JSON.
 */
public abstract class RegisterHandler implements HttpHandler {
  /**
   * 62 symbols, so an ID has 62^10 possible values, about 8.4e17.
   */
  static final String ALPHANUMERICS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  /**
   * One generator, shared by every handler.
   */
  static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Receives the decoded form fields. The returned map is sent back as the JSON response body.
   */
  public abstract Map<String, String> HandleRequest(Map<String, String> postInfo);

  /** 10 random alphanumerics, the unique part of a new identifier. */
  protected String geneRandomID() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      sb.append(ALPHANUMERICS.charAt(RANDOM.nextInt(ALPHANUMERICS.length())));
    }
    return sb.toString();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // Every HTTP method is handled alike. A GET arrives with an empty body and so yields an empty
    // map.
    Map<String, String> postInfo = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // A pair without "=" or with an empty name is dropped, and a repeated name keeps its last
    // value. For example, "a=1&b&=2&a=3" gives {a=3}.
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        postInfo.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    // The status is always 200, whatever HandleRequest returns.
    byte[] resp = new Gson().toJson(HandleRequest(postInfo)).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, resp.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(resp);
    }
  }
}

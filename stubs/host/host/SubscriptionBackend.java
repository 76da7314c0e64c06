/*
 * Stand-in for the subscription backend, which can't be had here: a small working replacement on
 * loopback for verify-purchase and benefits. Its accounts are data given by the start
 * (stubs/host/accounts.properties) and the tests.
 */
package host;

import com.android.billingclient.api.PlayStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class SubscriptionBackend {
  /**
   * token.ACCESS_TOKEN=ACCOUNT_ID, benefits.ACCOUNT_ID=BENEFIT:SOURCE,... and sku.SKU=BENEFIT:SOURCE,
   * the benefit that a verified purchase of that sku gives.
   */
  private final Properties m_accounts = new Properties();
  private final HttpServer m_server;

  /**
   * Serves on the base URI's host and port.
   */
  public SubscriptionBackend(String baseUri, Reader accounts) throws IOException {
    m_accounts.load(accounts);
    URI uri = URI.create(baseUri);
    m_server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    m_server.createContext(uri.getPath() + "partners/v2/google-play/verify-purchase", this::verifyPurchase);
    m_server.createContext(uri.getPath() + "subs/v1/subscriptions/", this::benefits);
    m_server.start();
  }

  public void stop() {
    m_server.stop(0);
  }

  private String accountOf(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    return authorization == null ? null : m_accounts.getProperty("token." + authorization.replaceFirst("^Bearer ", ""));
  }

  /**
   * 200 only when the Play store issued the purchase token for that sku and package; the bearer's
   * account then gains the sku's benefit.
   */
  private void verifyPurchase(HttpExchange exchange) throws IOException {
    String account = accountOf(exchange);
    if (account == null) {
      respond(exchange, 401, "");
      return;
    }
    Properties form = new Properties();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] field = pair.split("=", 2);
      form.setProperty(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
    }
    String sku = form.getProperty("sku");
    String benefit = m_accounts.getProperty("sku." + sku);
    if (benefit == null || !PlayStore.issued(form.getProperty("purchase_token"), sku, form.getProperty("package_name"))) {
      respond(exchange, 400, "");
      return;
    }
    String benefits = m_accounts.getProperty("benefits." + account, "");
    m_accounts.setProperty("benefits." + account, benefits.isEmpty() ? benefit : benefits + "," + benefit);
    respond(exchange, 200, "");
  }

  /**
   * GET subs/v1/subscriptions/{accountId}/benefits: 404 when the account has no benefits.
   */
  private void benefits(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    String accountId = path[path.length - 2];
    if (!accountId.equals(accountOf(exchange))) {
      respond(exchange, 401, "");
      return;
    }
    String benefits = m_accounts.getProperty("benefits." + accountId, "");
    if (benefits.isBlank()) {
      respond(exchange, 404, "");
      return;
    }
    StringBuilder items = new StringBuilder();
    for (String benefit : benefits.split("\\s*,\\s*")) {
      String[] field = benefit.split(":", 2);
      items.append(items.length() == 0 ? "" : ",")
          .append("{\"benefit\":\"").append(field[0]).append("\",\"source\":\"").append(field[1]).append("\"}");
    }
    respond(exchange, 200, "{\"items\":[" + items + "]}");
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}

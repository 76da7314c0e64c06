/*
 * Sends a purchase's package name, product id and token as a form-encoded POST with a bearer token
 * to the backend's verify endpoint. It reports success only when the reply is HTTP 200.
 */
package com.welsarix.tengamipackage.billing;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NymBillingPurchaseVerifier {
  /**
   * Escapes backslashes first and then double quotes, so a"b becomes a\"b; null becomes an empty
   * string.
   */
  private String escapeJson(String input) {
    if (input == null) {
      return "";
    }
    return input.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Blocking call that must run off the main thread. An IOException from connecting or writing
   * propagates to the caller, and the connection is disconnected in every case.
   */
  public boolean verifyIAP(String apiUri, String endpoint, String accessToken, String packageName, String sku, String purchaseToken) throws IOException {
    // Plain concatenation, so apiUri needs a trailing slash for the path to be well formed.
    String url = apiUri + endpoint;
    HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection();
    try {
      Log.i(NymBillingHandler.LOG_BILLING, "verifyIAP: using endpoint: " + url);
      // Connecting and reading each time out after 8000 ms, throwing an IOException.
      urlConnection.setConnectTimeout(8000);
      urlConnection.setReadTimeout(8000);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoOutput(true);
      urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      packageName = "package_name=" + escapeJson(packageName);
      sku = "&sku=" + escapeJson(sku);
      purchaseToken = "&purchase_token=" + escapeJson(purchaseToken);
      String params = packageName + sku + purchaseToken;
      // The purchase token is left out of the log
      Log.i(NymBillingHandler.LOG_BILLING, "verifyIAP: url parameters: " + packageName + sku);
      // The body has to be written before getResponseCode sends the request; try-with-resources
      // closes the stream first.
      try (OutputStream os = urlConnection.getOutputStream()) {
        byte[] input = params.getBytes(StandardCharsets.UTF_8);
        os.write(input, 0, input.length);
      }
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      // Any other status, including other 2xx codes, falls through to return false.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        Log.i(NymBillingHandler.LOG_BILLING, "verifyIAP: returned success");
        return true;
      }
      Log.i(NymBillingHandler.LOG_BILLING, "verifyIAP: returned response code: " + responseCode);
    } finally {
      urlConnection.disconnect();
    }
    return false;
  }
}

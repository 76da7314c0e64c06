/*
 * Fetches an account's subscription benefits from the backend, reduces them to the highest tier
 * and that tier's source, and reports both to native code. performEntitlementRequest runs the GET
 * on a single-thread executor and waits for the result on a separate thread. That thread parses
 * the JSON through extractEntitlements and, when the tier reaches TIER2, acknowledges purchases
 * and sends an analytics event, then calls nativeAuthenticationCallback with both ordinals. The
 * tier and source live in two fields written by setEntitlement from that background thread and
 * read through the getters and canAccessGame.
 */
package com.welsarix.tengamipackage.entitlement;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welsarix.tengamipackage.NymTengamiActivity;
import com.segment.analytics.Properties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NymEntitlementHandler {
  /**
   * Ordinals are passed to native code, so reordering the constants changes the values native code
   * receives.
   */
  public enum NymEntitlementSource {
    ITUNES,
    GOOGLE_PLAY,
    ROKU,
    ALT_PAYMENTS,
    VRV,
    SOURCE_UNKNOWN,
  }

  /**
   * The declaration order is the ranking. isHigherEntitlementTier, canAccessGame and the native
   * callback all rely on the ordinals.
   */
  public enum NymEntitlementTier {
    UNKNOWN,
    FREE,
    TIER1,
    TIER2,
    TIER3,
  }

  private static final String m_benefitsEndpoint = "/benefits";
  /**
   * Returned by the request task for HTTP 404 and compared with equals in the callback thread to
   * mean the free tier.
   */
  private static final String m_entitlementNotFound = "Not found";
  private static final String m_sourceAlternate = "alt-payments";
  private static final String m_sourceApple = "itunes";
  private static final String m_sourceGoogle = "google-play";
  private static final String m_sourceRoku = "roku";
  private static final String m_sourceVrv = "vrv";
  private static final String m_subscriptionsEndpoint = "subs/v1/subscriptions/";
  private static final String m_tierFanPack = "cr_fan_pack";
  private static final String m_tierFree = "free";
  private static final String m_tierPremium = "cr_premium";
  private static final String m_tierPremiumPlus = "cr_premium_plus";

  public static native void nativeAuthenticationCallback(long pointer, int tier, int source);

  private final String m_apiUri;
  private final NymTengamiActivity m_activity;

  /**
   * Remains UNKNOWN until a response has been handled.
   */
  private NymEntitlementTier m_entitlementTier = NymEntitlementTier.UNKNOWN;
  private NymEntitlementSource m_entitlementSource = NymEntitlementSource.SOURCE_UNKNOWN;
  private static final String LOG_ENTITLEMENT = "Entitlement";
  private static final boolean m_isLoggingEnabled = false;

  public NymEntitlementHandler(@NonNull Context context, @NonNull String apiUri) {
    m_apiUri = apiUri;
    m_activity = (NymTengamiActivity) context;
  }

  /**
   * Resets the tier and then keeps the highest-ranked item. For example, a premium item from roku
   * followed by a fan-pack item from google-play gives TIER1/ROKU and then TIER2/GOOGLE_PLAY. A
   * missing items, benefit or source key throws JSONException, which leads to UNKNOWN.
   */
  private void extractEntitlements(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);

      // Access the "items" array of benefits
      JSONArray itemsArray = jsonObject.getJSONArray("items");
      boolean found = false;

      // The reset is needed because isHigherEntitlementTier compares against the current field, so
      // an earlier TIER3 would otherwise hide a lower tier now reported.
      if (m_entitlementTier.ordinal() > NymEntitlementTier.UNKNOWN.ordinal()) {
        // Reset any previously held entitlement before re-evaluating
        setEntitlement(NymEntitlementTier.UNKNOWN, NymEntitlementSource.SOURCE_UNKNOWN);
      }

      // Loop through the "items" array to keep the highest benefit tier
      for (int i = 0; i < itemsArray.length(); i++) {
        JSONObject item = itemsArray.getJSONObject(i);
        String tierString = item.getString("benefit");
        NymEntitlementTier tierEnum = getEntitlementTierFromName(tierString);
        String sourceString = item.getString("source");
        NymEntitlementSource sourceEnum = getEntitlementSourceFromName(sourceString);
        // The comparison is strict, so among items of equal tier the first item's source is kept.
        if (isHigherEntitlementTier(tierEnum)) {
          setEntitlement(tierEnum, sourceEnum);
          found = true;
        }
      }

      // Reached with an empty items array or when every item maps to UNKNOWN; a free item alone
      // sets FREE in the loop instead.
      if (!found) {
        // if no other entitlement in the JSON response, then we're at the free tier
        // That way, we know to purge any prior entitlements.
        Log.w(LOG_ENTITLEMENT, "extractEntitlements: no entitlement found in response so setting to free");
        setEntitlement(NymEntitlementTier.FREE, NymEntitlementSource.SOURCE_UNKNOWN);
      }
    } catch (JSONException e) {
      Log.e(LOG_ENTITLEMENT, "extractEntitlements: failed to parse JSON", e);
      setEntitlement(NymEntitlementTier.UNKNOWN, NymEntitlementSource.SOURCE_UNKNOWN);
    }
  }

  /**
   * Exact, case-sensitive matching; any other name gives SOURCE_UNKNOWN.
   */
  private NymEntitlementSource getEntitlementSourceFromName(String name) {
    if (name.equals(m_sourceApple)) {
      return NymEntitlementSource.ITUNES;
    }
    if (name.equals(m_sourceGoogle)) {
      return NymEntitlementSource.GOOGLE_PLAY;
    }
    if (name.equals(m_sourceRoku)) {
      return NymEntitlementSource.ROKU;
    }
    if (name.equals(m_sourceAlternate)) {
      return NymEntitlementSource.ALT_PAYMENTS;
    }
    if (name.equals(m_sourceVrv)) {
      return NymEntitlementSource.VRV;
    }
    return NymEntitlementSource.SOURCE_UNKNOWN;
  }

  /**
   * Exact, case-sensitive matching; any unrecognised benefit gives UNKNOWN, which never wins the
   * comparison.
   */
  private NymEntitlementTier getEntitlementTierFromName(String name) {
    if (name.equals(m_tierPremiumPlus)) {
      return NymEntitlementTier.TIER3;
    }
    if (name.equals(m_tierFanPack)) {
      return NymEntitlementTier.TIER2;
    }
    if (name.equals(m_tierPremium)) {
      return NymEntitlementTier.TIER1;
    }
    if (name.equals(m_tierFree)) {
      return NymEntitlementTier.FREE;
    }
    return NymEntitlementTier.UNKNOWN;
  }

  private boolean isHigherEntitlementTier(NymEntitlementTier tier) {
    if (tier.ordinal() > m_entitlementTier.ordinal()) {
      return true;
    }
    return false;
  }

  /**
   * True only for TIER2 and TIER3.
   */
  public boolean canAccessGame() {
    return m_entitlementTier.ordinal() >= NymEntitlementTier.TIER2.ordinal();
  }

  public NymEntitlementSource getEntitlementSource() {
    return m_entitlementSource;
  }

  public NymEntitlementTier getEntitlementTier() {
    return m_entitlementTier;
  }

  /**
   * Returns immediately; the result reaches native code only through nativeAuthenticationCallback
   * on the callback thread.
   */
  public void performEntitlementRequest(String accessToken, String accountId, long callbackPointer) {
    // Define the URL
    final String urlString = m_apiUri + m_subscriptionsEndpoint + accountId + m_benefitsEndpoint;

    // Create an ExecutorService to manage the thread
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Create a Future to hold the result of the HTTP request
    Future<String> future = executor.submit(() -> {
      try {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(8000);
        urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();
        // On 200 the body lines are joined without separators; 404 yields the sentinel; any other
        // status or any exception yields null.
        if (responseCode == HttpURLConnection.HTTP_OK) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
          StringBuilder result = new StringBuilder();
          String line;
          while ((line = reader.readLine()) != null) {
            result.append(line);
          }
          reader.close();
          urlConnection.disconnect();
          return result.toString();
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
          urlConnection.disconnect();
          return m_entitlementNotFound;
        } else {
          urlConnection.disconnect();
          Log.e(LOG_ENTITLEMENT, "performEntitlementRequest: request error: " + responseCode);
        }
      } catch (Exception e) {
        Log.e(LOG_ENTITLEMENT, "performEntitlementRequest: error making HTTP request", e);
      }
      return null;
    });

    // Run the callback logic in the background to avoid blocking the UI thread
    Thread callbackThread = new Thread(() -> {
      try {
        // Wait for the result of the HTTP request
        String jsonString = future.get();
        if (jsonString != null) {
          if (jsonString.equals(m_entitlementNotFound)) {
            setEntitlement(NymEntitlementTier.FREE, NymEntitlementSource.SOURCE_UNKNOWN);
          } else {
            extractEntitlements(jsonString);
          }

          // At this point, should be able to allow game access
          if (canAccessGame()) {
            // Acknowledges outstanding subscription purchases once access is granted, then records
            // "Game Started" with the tier in lowercase, for example "tier2".
            m_activity.m_billingHandler.acknowledgePurchasedTransactions();

            Properties properties = new Properties();
            String tierString = m_entitlementTier.toString().toLowerCase();
            properties.put("subscriptionTier", tierString);
            m_activity.m_analyticsHandler.trackWithProperties(m_activity, "Game Started", properties);
          }
          // Report the resulting tier and source to native code
          nativeAuthenticationCallback(callbackPointer, m_entitlementTier.ordinal(), m_entitlementSource.ordinal());
        } else {
          // Flag as unknown
          setEntitlement(NymEntitlementTier.UNKNOWN, NymEntitlementSource.SOURCE_UNKNOWN);
        }
      } catch (InterruptedException | ExecutionException e) {
        Log.e(LOG_ENTITLEMENT, "performEntitlementRequest: error getting HTTP response", e);
      }
    });
    callbackThread.start();
  }

  public void setEntitlement(NymEntitlementTier tier, NymEntitlementSource source) {
    m_entitlementTier = tier;
    m_entitlementSource = source;
  }
}

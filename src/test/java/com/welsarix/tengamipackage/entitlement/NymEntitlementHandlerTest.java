/*
 * Robolectric tests of the entitlement request, backed by a loopback SubscriptionBackend that
 * serves each account's benefits. They check which tier and source are picked from the benefits,
 * and that a playable tier acknowledges owned purchases and queues a Game Started event with its
 * tier to Segment, while premium does neither. They also check that a refused or unparseable
 * answer gives UNKNOWN.
 */
package com.welsarix.tengamipackage.entitlement;

import static host.AndroidHost.launch;
import static host.AndroidHost.runAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.segment.analytics.Analytics;
import com.sun.net.httpserver.HttpServer;
import com.welsarix.tengamipackage.NymTengamiActivity;
import com.welsarix.tengamipackage.entitlement.NymEntitlementHandler.NymEntitlementSource;
import com.welsarix.tengamipackage.entitlement.NymEntitlementHandler.NymEntitlementTier;

import host.AndroidHost;
import host.SubscriptionBackend;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NymEntitlementHandlerTest {
  /** No sku gives a benefit here, so every purchase's verification is refused. */
  private static final String ACCOUNTS = String.join("\n",
      "token.token-fan=account-fan", "benefits.account-fan=cr_fan_pack:google-play",
      "token.token-premium=account-premium", "benefits.account-premium=cr_premium:itunes",
      "token.token-up=account-up", "benefits.account-up=cr_premium:itunes,cr_premium_plus:roku",
      "token.token-down=account-down", "benefits.account-down=cr_premium_plus:roku,cr_premium:itunes",
      "token.token-none=account-none");
  private SubscriptionBackend m_backend;

  @Before
  public void setUp() throws Exception {
    // One product with a single pricing phase. Its sku has no sku entry in ACCOUNTS.
    PlayStore.stock("game026.google.fanpack.monthly|subs|fan-pack-offer|$4.99");
    m_backend = new SubscriptionBackend(AndroidHost.apiUri(), new StringReader(ACCOUNTS));
  }

  @After
  public void tearDown() {
    m_backend.stop();
  }

  /**
   * Requests the entitlement with 3L, waits for the request threads and returns the same handler,
   * so callers can read the result directly.
   */
  private static NymEntitlementHandler entitle(NymTengamiActivity activity, String accessToken, String accountId)
      throws InterruptedException {
    runAndWait(() -> activity.m_entitlementHandler.performEntitlementRequest(accessToken, accountId, 3L));
    return activity.m_entitlementHandler;
  }

  /**
   * Segment's disk queue. Its client is one for the process, so it may hold earlier tests' events.
   */
  private static String segmentQueue() throws Exception {
    // getDir creates the folder when it is absent, so listFiles has a folder to list.
    File folder = Analytics.with(RuntimeEnvironment.getApplication()).getApplication().getDir("segment-disk-queue", Context.MODE_PRIVATE);
    StringBuilder queue = new StringBuilder();
    for (File file : folder.listFiles()) {
      // ISO_8859_1 maps every byte to one char, so any file decodes and its ASCII event text can
      // be searched.
      queue.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
    }
    return queue.toString();
  }

  @Test
  public void playableTierStartsTheGameAndAcknowledgesWhilePremiumDoesNeither() throws Exception {
    NymTengamiActivity premium = launch("token-premium", "account-premium");
    // With limit -1, split keeps trailing empty pieces, so the count is occurrences plus one. For
    // example, "a Game Started b Game Started" gives 3.
    int queued = segmentQueue().split("Game Started", -1).length;
    PlayStore.payNextPurchase();
    // Premium's paid purchase is refused at verification, since no sku entry exists, so it stays
    // owned but unacknowledged.
    runAndWait(() -> premium.m_billingHandler.performUpgradeRequest(3L));
    // cr_premium from itunes maps to TIER1.
    assertEquals(NymEntitlementTier.TIER1, entitle(premium, "token-premium", "account-premium").getEntitlementTier());
    assertFalse(PlayStore.getOwnedPurchases().get(0).isAcknowledged());

    // The fan account gets cr_fan_pack from google-play. Its entitlement then acknowledges the
    // purchase that premium's flow made, because PlayStore's owned list is shared by every
    // activity in the process.
    NymEntitlementHandler fan = entitle(launch("token-fan", "account-fan"), "token-fan", "account-fan");
    assertEquals(NymEntitlementTier.TIER2, fan.getEntitlementTier());
    assertEquals(NymEntitlementSource.GOOGLE_PLAY, fan.getEntitlementSource());
    assertTrue(PlayStore.getOwnedPurchases().get(0).isAcknowledged());
    // Segment writes its queue asynchronously, so this polls for up to 20 seconds. It idles the
    // main looper until one more Game Started appears.
    long deadline = System.currentTimeMillis() + 20000;
    while (segmentQueue().split("Game Started", -1).length == queued && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Segment keeps the order of events, so premium's would come first.
    String queue = segmentQueue();
    assertFalse(queue.contains("\"subscriptionTier\":\"tier1\""));
    assertTrue(queue.contains("\"subscriptionTier\":\"tier2\""));
  }

  @Test
  public void theHighestTierIsKeptInEitherOrderAndNoSubscriptionIsFree() throws Exception {
    // Both accounts hold cr_premium and cr_premium_plus in opposite orders. The expected TIER3
    // from ROKU shows the higher benefit wins either way.
    for (String name : new String[] {"up", "down"}) {
      NymEntitlementHandler handler = entitle(launch("token-" + name, "account-" + name), "token-" + name, "account-" + name);
      assertEquals(NymEntitlementTier.TIER3, handler.getEntitlementTier());
      assertEquals(NymEntitlementSource.ROKU, handler.getEntitlementSource());
    }
    // token-none has no benefits, so the backend answers 404, which is expected to give FREE with
    // SOURCE_UNKNOWN.
    NymEntitlementHandler none = entitle(launch("token-none", "account-none"), "token-none", "account-none");
    assertEquals(NymEntitlementTier.FREE, none.getEntitlementTier());
    assertEquals(NymEntitlementSource.SOURCE_UNKNOWN, none.getEntitlementSource());
  }

  @Test
  public void malformedJsonOrAnotherStatusIsUnknown() throws Exception {
    NymTengamiActivity activity = launch("token-fan", "account-fan");
    // Seeds TIER3 so UNKNOWN shows the failed answer overwrote it. The bearer maps to account-fan,
    // which differs from account-premium in the path, so the backend answers 401.
    activity.m_entitlementHandler.setEntitlement(NymEntitlementTier.TIER3, NymEntitlementSource.ROKU);
    // The backend refuses a bearer of another account.
    assertEquals(NymEntitlementTier.UNKNOWN, entitle(activity, "token-fan", "account-premium").getEntitlementTier());

    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The JSON is cut off after "benefit":, so the status is 200 and only parsing fails.
      byte[] body = "{\"items\":[{\"benefit\":".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // A handler built on this server's base URI sends its request here instead of to the
      // backend.
      NymEntitlementHandler handler = new NymEntitlementHandler(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      handler.setEntitlement(NymEntitlementTier.TIER3, NymEntitlementSource.ROKU);
      runAndWait(() -> handler.performEntitlementRequest("token-fan", "account-fan", 3L));
      assertEquals(NymEntitlementTier.UNKNOWN, handler.getEntitlementTier());
    } finally {
      // Runs in finally so the port is released even when the assertion fails.
      server.stop(0);
    }
  }
}

/*
 * Robolectric tests of the billing handler against the static PlayStore and a SubscriptionBackend
 * on loopback. Each test stocks one fan-pack subscription and launches the activity signed in with
 * a token. The tests then check the price fetched at start, recovery after a failed setup, a paid
 * upgrade turning into an entitlement, the subscriptions page link and acknowledgement.
 */
package com.welsarix.tengamipackage.billing;

import static host.AndroidHost.launch;
import static host.AndroidHost.runAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PlayStore;
import com.welsarix.tengamipackage.NymTengamiActivity;
import com.welsarix.tengamipackage.entitlement.NymEntitlementHandler.NymEntitlementSource;
import com.welsarix.tengamipackage.entitlement.NymEntitlementHandler.NymEntitlementTier;

import host.AndroidHost;
import host.SubscriptionBackend;

import java.io.StringReader;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NymBillingHandlerTest {
  private static final String SKU = "game026.google.fanpack.monthly";
  private SubscriptionBackend m_backend;

  @Before
  public void setUp() throws Exception {
    // The price field splits on ";" into three phases: "Free trial", "$4.99" and " ". The last one
    // is blank, so the expected price is "$4.99". stock also clears owned purchases and the
    // payNext and available flags, which are static and would otherwise leak between tests.
    PlayStore.stock(SKU + "|subs|fan-pack-offer|Free trial;$4.99; ");
    // token-a authenticates as account-a, which starts with no benefits. A verified purchase of
    // SKU then adds cr_fan_pack from google-play to that account.
    m_backend = new SubscriptionBackend(AndroidHost.apiUri(),
        new StringReader("token.token-a=account-a\nsku." + SKU + "=cr_fan_pack:google-play\n"));
  }

  @After
  public void tearDown() {
    // Frees the api_uri port so that the next test's backend can bind it again.
    m_backend.stop();
  }

  @Test
  public void startFetchesThePriceOfTheLastNonBlankPhase() {
    assertEquals("$4.99", launch("token-a", "account-a").m_billingHandler.getLocalisedSubscriptionPrice());
  }

  @Test
  public void failedSetupLeavesThePriceEmptyUntilAReconnect() {
    // Both launches now get BILLING_UNAVAILABLE from setup, so neither handler has a price.
    PlayStore.setAvailable(false);
    NymTengamiActivity disconnected = launch("token-a", "account-a");
    NymTengamiActivity upgrading = launch("token-a", "account-a");
    assertEquals("", disconnected.m_billingHandler.getLocalisedSubscriptionPrice());

    // The test expects either a reconnect or an upgrade request to set the connection up again and
    // fetch the price.
    PlayStore.setAvailable(true);
    disconnected.m_billingHandler.onBillingServiceDisconnected();
    upgrading.m_billingHandler.performUpgradeRequest(7L);
    assertEquals("$4.99", disconnected.m_billingHandler.getLocalisedSubscriptionPrice());
    assertEquals("$4.99", upgrading.m_billingHandler.getLocalisedSubscriptionPrice());
  }

  @Test
  public void paidUpgradeIsVerifiedAndEntitlesTheFanPack() throws Exception {
    NymTengamiActivity activity = launch("token-a", "account-a");
    // Makes only the next billing flow paid; that flow resets the flag.
    PlayStore.payNextPurchase();
    runAndWait(() -> activity.m_billingHandler.performUpgradeRequest(7L));

    // TIER2 from GOOGLE_PLAY is the cr_fan_pack:google-play benefit that verification gave
    // account-a.
    assertEquals(NymEntitlementTier.TIER2, activity.m_entitlementHandler.getEntitlementTier());
    assertEquals(NymEntitlementSource.GOOGLE_PLAY, activity.m_entitlementHandler.getEntitlementSource());
    assertTrue(activity.m_entitlementHandler.canAccessGame());
  }

  @Test
  public void unpaidOrRefusedUpgradeRequestsNoEntitlement() throws Exception {
    NymTengamiActivity activity = launch("token-a", "account-a");
    // Seeds a known tier so the later assertion shows that nothing changed it. Without
    // payNextPurchase, the flow is cancelled and nothing is owned.
    activity.m_entitlementHandler.setEntitlement(NymEntitlementTier.TIER1, NymEntitlementSource.ITUNES);
    runAndWait(() -> activity.m_billingHandler.performUpgradeRequest(7L));
    assertTrue(PlayStore.getOwnedPurchases().isEmpty());
    assertEquals(NymEntitlementTier.TIER1, activity.m_entitlementHandler.getEntitlementTier());

    // The backend refuses a bearer that it does not know.
    NymTengamiActivity stranger = launch("token-unknown", "account-a");
    stranger.m_entitlementHandler.setEntitlement(NymEntitlementTier.TIER1, NymEntitlementSource.ITUNES);
    PlayStore.payNextPurchase();
    runAndWait(() -> stranger.m_billingHandler.performUpgradeRequest(7L));
    // Exactly one purchase is owned: the unpaid attempt added none, and stranger's paid flow added
    // one even though verification failed.
    assertEquals(1, PlayStore.getOwnedPurchases().size());
    assertEquals(NymEntitlementTier.TIER1, stranger.m_entitlementHandler.getEntitlementTier());
  }

  @Test
  public void manageSubscriptionViewsTheStoresSubscriptionsPage() {
    NymTengamiActivity activity = launch("token-a", "account-a");
    activity.m_billingHandler.manageSubscription();

    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The expected link carries the stocked SKU and the app's package name as query parameters.
    assertEquals("https://play.google.com/store/account/subscriptions?sku=" + SKU + "&package=com.welsarix.tengamipackage",
        intent.getDataString());
  }

  @Test
  public void acknowledgesPurchasedSubscriptions() throws Exception {
    // An unknown token makes verification fail, which leaves the paid purchase unacknowledged for
    // this test.
    NymTengamiActivity activity = launch("token-unknown", "account-a");
    PlayStore.payNextPurchase();
    runAndWait(() -> activity.m_billingHandler.performUpgradeRequest(7L));
    List<Purchase> purchases = PlayStore.getOwnedPurchases();
    // getOwnedPurchases copies the list but keeps the same Purchase objects, so this element shows
    // the acknowledgement made later.
    assertFalse(purchases.get(0).isAcknowledged());

    activity.m_billingHandler.acknowledgePurchasedTransactions();
    assertTrue(purchases.get(0).isAcknowledged());
  }
}

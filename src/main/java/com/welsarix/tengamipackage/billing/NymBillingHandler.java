/*
 * Connects to Google Play Billing for one monthly subscription product and uses its details to
 * either cache a localised price or launch a purchase flow. initialiseBillingSystem must run
 * first, because it builds the client that every other method uses. The handler is its own
 * connection, product-details and purchase listener. A successful setup leads to a details query.
 * Each details response either fills the price or starts the purchase flow, depending on
 * m_shouldObtainLocalisedPricing, which only performUpgradeRequest sets to false. Each updated
 * purchase is checked with the backend on its own thread, and if the check passes, an entitlement
 * request is made through the activity's handlers.
 */
package com.welsarix.tengamipackage.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.welsarix.tengamipackage.NymTengamiActivity;

import java.io.IOException;
import java.util.List;

public class NymBillingHandler implements BillingClientStateListener, ProductDetailsResponseListener, PurchasesUpdatedListener {
  /**
   * Public so that NymBillingPurchaseVerifier logs under the same tag.
   */
  public static final String LOG_BILLING = "Billing";
  /**
   * Relative path with no leading slash; the verifier appends it directly to m_apiUri.
   */
  private static final String m_VERIFY_PURCHASE_ENDPOINT = "partners/v2/google-play/verify-purchase";
  /**
   * Product id used in both details queries and in the subscription-management URL.
   */
  private static final String m_MONTHLY_FAN_PACK_SUBSCRIPTION_ID = "game026.google.fanpack.monthly";

  private static final String m_MARKET_LINK_PREFIX = "market://details?id=com.crunchyroll.crunchyroid&url=";

  private final NymTengamiActivity m_activity;
  private BillingClient m_billingClient;
  private final String m_packageId;
  private final String m_apiUri;
  /**
   * Native callback pointer stored by performUpgradeRequest and passed on to the entitlement
   * request after a verified purchase; it stays 0 if no upgrade was requested.
   */
  private long m_IAPCallbackPointer = 0;
  /**
   * True means a details response only refreshes the price; false means the next details response
   * launches the purchase flow.
   */
  private boolean m_shouldObtainLocalisedPricing = true;
  /**
   * Holds the last non-blank formatted price of the first offer's pricing phases, and stays empty
   * until such a response arrives.
   */
  private String m_localisedPricing = "";
  private static final boolean m_isLoggingEnabled = false;

  /**
   * The context is cast to NymTengamiActivity, so passing any other Context throws
   * ClassCastException.
   */
  public NymBillingHandler(@NonNull Context context, @NonNull String apiUri, @NonNull String packageId) {
    m_activity = (NymTengamiActivity) context;
    m_packageId = packageId;
    m_apiUri = apiUri;
  }

  /**
   * Asynchronously queries subscription purchases and acknowledges each PURCHASED entry by its
   * token. The client must already exist, so initialiseBillingSystem has to run first.
   */
  public void acknowledgePurchasedTransactions() {
    QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS);

    m_billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // A null or non-PURCHASED entry returns from the whole listener, so entries after it are
        // not acknowledged in this pass.
        for (int i = 0; i < list.size(); i++) {
          Purchase purchase = list.get(i);
          if (purchase == null) {
            // No prior purchases to acknowledge, so early exit
            return;
          }

          if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // The purchase could be pending, so early exit
            return;
          }

          AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams
              .newBuilder()
              .setPurchaseToken(purchase.getPurchaseToken());
          m_billingClient.acknowledgePurchase(params.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
              // Failures are only logged; nothing retries the acknowledgement.
              if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(LOG_BILLING, "acknowledgePurchasedTransactions: failed with response - " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
              }
            }
          });
        }
      }
    });
  }

  /**
   * Returns an empty string until a details response has supplied a non-blank price.
   */
  public String getLocalisedSubscriptionPrice() {
    return m_localisedPricing;
  }

  /**
   * Registers this object for purchase updates and pending one-time purchases, then connects; the
   * result arrives in onBillingSetupFinished.
   */
  public void initialiseBillingSystem() {
    PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
    m_billingClient = BillingClient.newBuilder(m_activity)
                                   .setListener(this)
                                   .enablePendingPurchases(pendingParams)
                                   .build();
    m_billingClient.startConnection(this);
  }

  /**
   * Opens the Play subscriptions page for this product and package through an ACTION_VIEW intent
   * started from the activity.
   */
  public void manageSubscription() {
    String packageParam = "&package=" + m_packageId;
    String uri = "https://play.google.com/store/account/subscriptions?sku=" + m_MONTHLY_FAN_PACK_SUBSCRIPTION_ID + packageParam;
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    m_activity.startActivity(intent);
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Reconnects at once after every disconnect; each successful setup then runs another details
    // query.
    m_billingClient.startConnection(this);
  }

  @Override
  public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    // On success, queries the subscription's details and routes the result to
    // onProductDetailsResponse. Because the flag starts true, the first result after startup only
    // fills the price.
    int responseCode = billingResult.getResponseCode();
    if (responseCode != BillingClient.BillingResponseCode.OK) {
      Log.w(LOG_BILLING, "onBillingSetupFinished: billing setup failed with result: " + responseCode);
      return;
    }

    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
            .setProductList(
                ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(m_MONTHLY_FAN_PACK_SUBSCRIPTION_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
            .build();

    m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
  }

  @Override
  public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
    int responseCode = billingResult.getResponseCode();
    if (responseCode != BillingClient.BillingResponseCode.OK) {
      Log.w(LOG_BILLING, "onProductDetailsResponse: product details failed with result: " + responseCode);
      return;
    }

    if (list.isEmpty()) {
      Log.w(LOG_BILLING, "onProductDetailsResponse: failed to retrieve any products: " + responseCode);
      return;
    }

    // Only the first product and, below, its first offer are used; any further entries are
    // ignored.
    ProductDetails productDetails = list.get(0);
    List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
    if (offers == null || offers.isEmpty()) {
      Log.w(LOG_BILLING, "onProductDetailsResponse: failed to retrieve any subscription offers: " + responseCode);
      return;
    }

    ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
    // Add the product to the list of products to be purchased
    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
        ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                  .setProductDetails(productDetails)
                                                  .setOfferToken(offer.getOfferToken())
                                                  .build()
        );

    // The loop keeps the last non-blank price. For example, with two phases priced A and B,
    // m_localisedPricing ends as B.
    if (m_shouldObtainLocalisedPricing) {
      for (int i = 0; i < offer.getPricingPhases().getPricingPhaseList().size(); i++) {
        String format = offer.getPricingPhases().getPricingPhaseList().get(i).getFormattedPrice();
        // isBlank is also true for an empty string, so both empty and whitespace-only prices are
        // skipped.
        if (!format.isBlank() && !format.isEmpty()) {
          m_localisedPricing = offer.getPricingPhases().getPricingPhaseList().get(i).getFormattedPrice();
        }
      }
    } else {
      // Kick off the billing flow
      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
      // Shows the purchase UI; the outcome is delivered to onPurchasesUpdated.
      m_billingClient.launchBillingFlow(m_activity, billingFlowParams);

      for (int i = 0; i < offer.getPricingPhases().getPricingPhaseList().size(); i++) {
        String format = offer.getPricingPhases().getPricingPhaseList().get(i).getFormattedPrice();
        if (!format.isBlank() && !format.isEmpty()) {
          m_localisedPricing = offer.getPricingPhases().getPricingPhaseList().get(i).getFormattedPrice();
        }
      }
      // Returns to price-only mode so that later details responses, such as those after a
      // reconnect, do not launch the flow again.
      m_shouldObtainLocalisedPricing = true;
    }
  }

  @Override
  public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
    // Only an OK result with a non-null list is handled; every other response code is ignored.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        // Starts one thread per purchase so that the blocking HTTP call stays off the main thread,
        // where Android rejects network access.
        Thread verifyThread = new Thread(() -> {
          NymBillingPurchaseVerifier purchaseVerifier = new NymBillingPurchaseVerifier();
          try {
            // Only the purchase's first product id is sent for verification.
            boolean success = purchaseVerifier.verifyIAP(m_apiUri, m_VERIFY_PURCHASE_ENDPOINT, m_activity.m_authenticationHandler.getAccessToken(), purchase.getPackageName(),
                purchase.getProducts().get(0), purchase.getPurchaseToken()
            );
            if (success) {
              // The entitlement request uses the pointer from the most recent
              // performUpgradeRequest; once access is granted, the entitlement handler calls
              // acknowledgePurchasedTransactions.
              m_activity.m_entitlementHandler.performEntitlementRequest(m_activity.m_authenticationHandler.getAccessToken(),
                  m_activity.m_authenticationHandler.getAccountId(), m_IAPCallbackPointer
              );
            } else {
              Log.e(LOG_BILLING, "onPurchasesUpdated: verify failed");
            }
          } catch (IOException ignored) {}
        });
        verifyThread.start();
      }
    }
  }

  /**
   * Stores the callback pointer and switches to purchase mode. If the client is not ready,
   * reconnecting leads to onBillingSetupFinished, whose details query then launches the flow
   * because the flag is now false.
   */
  public void performUpgradeRequest(long callbackPointer) {
    m_IAPCallbackPointer = callbackPointer;
    m_shouldObtainLocalisedPricing = false;
    if (m_billingClient.isReady()) {
      QueryProductDetailsParams queryProductDetailsParams =
          QueryProductDetailsParams.newBuilder()
              .setProductList(
                  ImmutableList.of(
                      QueryProductDetailsParams.Product.newBuilder()
                          .setProductId(m_MONTHLY_FAN_PACK_SUBSCRIPTION_ID)
                          .setProductType(BillingClient.ProductType.SUBS)
                          .build()))
              .build();
      m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    } else {
      m_billingClient.startConnection(this);
    }
  }
}

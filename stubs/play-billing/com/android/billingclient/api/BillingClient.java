// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A connection to PlayStore. Every answer comes at once, on the caller's thread.
 */
public final class BillingClient {
  public interface ProductType {
    String SUBS = "subs";
  }

  public interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_NOT_OWNED = 8;
  }

  private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

  private final String packageName;
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private volatile boolean ready;

  private BillingClient(String packageName, PurchasesUpdatedListener purchasesUpdatedListener) {
    this.packageName = packageName;
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context.getPackageName());
  }

  public static final class Builder {
    private final String packageName;
    private PurchasesUpdatedListener listener;

    private Builder(String packageName) {
      this.packageName = packageName;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(packageName, listener);
    }
  }

  /**
   * Unlike the Play Billing Library, which calls onBillingServiceDisconnected when the service
   * connection drops, this stub never calls it. Tests call the handler's method themselves.
   */
  public void startConnection(BillingClientStateListener listener) {
    ready = PlayStore.available;
    listener.onBillingSetupFinished(ready ? OK_RESULT
        : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store is unavailable"));
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Answers with the catalogue's products that match the ids and types asked for, which may be
   * none.
   */
  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    // The Play Billing Library answers SERVICE_DISCONNECTED to this and the other requests when
    // the client is not ready. This stub serves them even after a failed setup.
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      for (ProductDetails details : PlayStore.catalogue) {
        if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) {
          found.add(details);
        }
      }
    }
    listener.onProductDetailsResponse(OK_RESULT, found);
  }

  /**
   * Unpaid, the purchase sheet is cancelled. Paid, the first product is bought under a fresh token
   * and held as owned.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!PlayStore.payNext) {
      purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
      return OK_RESULT;
    }
    PlayStore.payNext = false;
    ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
    Purchase purchase = new Purchase(packageName, details.productId, details.productType, UUID.randomUUID().toString());
    PlayStore.owned.add(purchase);
    purchasesUpdatedListener.onPurchasesUpdated(OK_RESULT, List.of(purchase));
    return OK_RESULT;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    List<Purchase> found = new ArrayList<>();
    for (Purchase purchase : PlayStore.owned) {
      if (purchase.productType.equals(params.productType)) {
        found.add(purchase);
      }
    }
    listener.onQueryPurchasesResponse(OK_RESULT, found);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    for (Purchase purchase : PlayStore.owned) {
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchase.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(OK_RESULT);
        return;
      }
    }
    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned"));
  }
}

// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

import java.util.List;

/**
 * A paid purchase that PlayStore holds as owned.
 */
public final class Purchase {
  public interface PurchaseState {
    int PURCHASED = 1;
  }

  private final String packageName;
  private final List<String> products;
  final String productType;
  private final String purchaseToken;
  volatile boolean acknowledged;

  Purchase(String packageName, String productId, String productType, String purchaseToken) {
    this.packageName = packageName;
    this.products = List.of(productId);
    this.productType = productType;
    this.purchaseToken = purchaseToken;
  }

  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }

  public String getPackageName() {
    return packageName;
  }

  public List<String> getProducts() {
    return products;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}

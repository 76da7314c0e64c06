// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

/**
 * The store here never leaves a purchase pending, so these settings change nothing.
 */
public final class PendingPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}

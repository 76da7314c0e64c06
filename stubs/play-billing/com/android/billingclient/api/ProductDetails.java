// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

import java.util.List;

/**
 * A catalogue entry of PlayStore: a product with one offer.
 */
public final class ProductDetails {
  /**
   * No public getProductId here, unlike the library.
   */
  final String productId;
  final String productType;
  private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

  ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
    this.productId = productId;
    this.productType = productType;
    this.subscriptionOfferDetails = subscriptionOfferDetails;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOfferDetails;
  }

  public static final class SubscriptionOfferDetails {
    private final String offerToken;
    private final PricingPhases pricingPhases;

    SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
      this.offerToken = offerToken;
      this.pricingPhases = pricingPhases;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList;

    PricingPhases(List<PricingPhase> pricingPhaseList) {
      this.pricingPhaseList = pricingPhaseList;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  /**
   * Holds only the formatted price; the library's phase also gives micros, currency, billing
   * period and recurrence.
   */
  public static final class PricingPhase {
    private final String formattedPrice;

    PricingPhase(String formattedPrice) {
      this.formattedPrice = formattedPrice;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }
  }
}

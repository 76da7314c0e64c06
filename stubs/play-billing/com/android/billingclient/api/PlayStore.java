// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store behind the BillingClient stand-in, set up by the start and the tests. It holds no
 * product of its own, and its purchase sheet has nobody to pay: a billing flow answers unpaid
 * unless a test's own call to payNextPurchase says otherwise.
 */
public final class PlayStore {
  static final List<ProductDetails> catalogue = new CopyOnWriteArrayList<>();
  static final List<Purchase> owned = new CopyOnWriteArrayList<>();
  static volatile boolean available = true;
  static volatile boolean payNext = false;

  private PlayStore() {}

  /**
   * Starts the store afresh with the catalogue given as lines of
   * "product id|product type|offer token|formatted price;formatted price;..." (one price a pricing
   * phase); lines starting with # are comments.
   */
  public static void stock(String catalogueText) {
    catalogue.clear();
    owned.clear();
    available = true;
    payNext = false;
    for (String line : catalogueText.split("\r?\n")) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] fields = line.split("\\|", -1);
      List<ProductDetails.PricingPhase> phases = new ArrayList<>();
      for (String formattedPrice : fields[3].split(";", -1)) {
        phases.add(new ProductDetails.PricingPhase(formattedPrice));
      }
      ProductDetails.SubscriptionOfferDetails offer =
          new ProductDetails.SubscriptionOfferDetails(fields[2], new ProductDetails.PricingPhases(phases));
      catalogue.add(new ProductDetails(fields[0], fields[1], List.of(offer)));
    }
  }

  /**
   * An unavailable store fails every connection's setup.
   */
  public static void setAvailable(boolean isAvailable) {
    available = isAvailable;
  }

  /**
   * For a test's own call only: the next billing flow is paid for.
   */
  public static void payNextPurchase() {
    payNext = true;
  }

  public static List<Purchase> getOwnedPurchases() {
    return List.copyOf(owned);
  }

  /**
   * Whether this store issued the purchase token for that product to that package, as a backend
   * asks the store when it verifies a purchase.
   */
  public static boolean issued(String purchaseToken, String productId, String packageName) {
    for (Purchase purchase : owned) {
      if (purchase.getPurchaseToken().equals(purchaseToken) && purchase.getProducts().contains(productId)
          && purchase.getPackageName().equals(packageName)) {
        return true;
      }
    }
    return false;
  }
}

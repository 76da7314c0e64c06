// Stand-in for the Google Play Billing Library: what NymBillingHandler calls, served by PlayStore.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
  void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

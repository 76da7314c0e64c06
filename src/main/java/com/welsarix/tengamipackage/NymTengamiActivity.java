/*
 * Starts the game: the native library loads once when the class is initialised, then onCreate
 * builds the four handlers from the launching Intent, the api_uri string resource and the package
 * name, and starts billing setup last.
 */
package com.welsarix.tengamipackage;

import android.app.Activity;
import android.os.Bundle;

import com.welsarix.tengamipackage.analytics.NymAnalyticsHandler;
import com.welsarix.tengamipackage.authentication.NymAuthenticationHandler;
import com.welsarix.tengamipackage.billing.NymBillingHandler;
import com.welsarix.tengamipackage.entitlement.NymEntitlementHandler;

/**
 * The start. It creates the handlers that the native game engine calls through JNI and that read
 * each other through these fields.
 */
public class NymTengamiActivity extends Activity {
  static {
    // If the library is missing, class initialisation throws UnsatisfiedLinkError and the activity
    // cannot be created.
    System.loadLibrary("gameengine");
  }

  public NymAuthenticationHandler m_authenticationHandler;
  public NymAnalyticsHandler m_analyticsHandler;
  public NymEntitlementHandler m_entitlementHandler;
  public NymBillingHandler m_billingHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String apiUri = getString(R.string.api_uri);
    m_authenticationHandler = new NymAuthenticationHandler(getIntent());
    m_analyticsHandler = new NymAnalyticsHandler();
    m_entitlementHandler = new NymEntitlementHandler(this, apiUri);
    m_billingHandler = new NymBillingHandler(this, apiUri, getPackageName());
    // Runs after every field is set, so setup that reaches a handler through this activity finds
    // it assigned.
    m_billingHandler.initialiseBillingSystem();
  }
}

/*
 * Keeps the sign-in result from the launching Intent's string extras, read once in the constructor
 * and returned unchanged.
 */
package com.welsarix.tengamipackage.authentication;

import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Sign-in happens before the game starts; the launching Intent hands over its result.
 */
public class NymAuthenticationHandler {
  public static final String EXTRA_ACCESS_TOKEN = "accessToken";
  public static final String EXTRA_ACCOUNT_ID = "accountId";

  private final String m_accessToken;
  private final String m_accountId;

  public NymAuthenticationHandler(@NonNull Intent intent) {
    // getStringExtra returns null for an absent extra, so either getter may give null.
    m_accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
    m_accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
  }

  public String getAccessToken() {
    return m_accessToken;
  }

  public String getAccountId() {
    return m_accountId;
  }
}

package com.android.billingclient.api;

/**
 * Part of the stand-in for Google Play billing 4.0.0; see BillingClient.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

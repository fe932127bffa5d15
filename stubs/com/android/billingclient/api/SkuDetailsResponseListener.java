package com.android.billingclient.api;

import java.util.List;

/**
 * Part of the stand-in for Google Play billing 4.0.0; see BillingClient.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

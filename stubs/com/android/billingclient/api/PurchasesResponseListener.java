package com.android.billingclient.api;

import java.util.List;

/**
 * Part of the stand-in for Google Play billing 4.0.0; see BillingClient.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

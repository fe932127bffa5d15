package com.android.billingclient.api;

/**
 * Part of the stand-in for Google Play billing 4.0.0; see BillingClient.
 */
public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

/*
 * Told to the caller of Enhance.attemptPurchase: success, pending or failure.
 */
package com.sysafen.enhance.sdks.implementation.inapppayment;

public interface InAppPaymentPurchaseCallback {
    void onPurchaseSuccess();
    void onPurchasePending();
    void onPurchaseFailed();
}

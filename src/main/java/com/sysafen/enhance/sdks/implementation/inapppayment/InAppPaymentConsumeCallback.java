/*
 * Told to the caller of Enhance.consume when the consume ends.
 */
package com.sysafen.enhance.sdks.implementation.inapppayment;

public interface InAppPaymentConsumeCallback {
    void onConsumeSuccess();
    void onConsumeFailed();
}

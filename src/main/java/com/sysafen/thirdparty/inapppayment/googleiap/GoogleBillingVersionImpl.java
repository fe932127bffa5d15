/*
 * Base class for version-specific Google billing implementations. It holds the bridge and listener
 * they share, declares load, purchase and consume, and provides a debug logger tagged with the
 * version. The SKU map given to the three-argument constructor is not kept here, so subclasses
 * store it themselves.
 */
package com.sysafen.thirdparty.inapppayment.googleiap;

import android.util.Log;

import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;

import java.util.Map;

public abstract class GoogleBillingVersionImpl {

	protected GoogleInAppPayment enhanceAdapterBridge;
	protected GoogleBillingImplListener implListener;


	public GoogleBillingVersionImpl(GoogleInAppPayment enhanceAdapterBridge, GoogleBillingImplListener implListener) {
		// Delegates with a null SKU list.
		this(enhanceAdapterBridge, implListener, null);
	}

	public GoogleBillingVersionImpl(
			GoogleInAppPayment enhanceAdapterBridge,
			GoogleBillingImplListener implListener,
			Map<String, String> skuList) {
		this.enhanceAdapterBridge = enhanceAdapterBridge;
		this.implListener = implListener;
	}
	
	public abstract String getImplVersion();
	
	public abstract void loadSkuDetails();
	public abstract void purchase(String clientSku);
	public abstract void consume(String clientSku);

	protected void logDebug(String msg) {
		// Example: "@4.0.0: product loaded: ..." under tag "GoogleBilling".
		Log.d("GoogleBilling", "@" + getImplVersion() + ": " + msg);
	}

}

/*
 * A billing implementation uses these calls to reach the payment SDK behind it. It reports
 * availability, rebuilds the product cache in batches and commits it, reads cached products, logs
 * a purchase success, and announces an ordered product with its order id and purchase time.
 */
package com.sysafen.thirdparty.inapppayment.googleiap;

import com.sysafen.enhance.sdks.implementation.inapppayment.Product;

import java.util.HashMap;
import java.util.List;

/**
 * What a billing implementation reports to the payment SDK that created it.
 */
public interface GoogleBillingImplListener {

	void reportBillingAvailability(boolean available);

	void updateAndCacheAllProducts();

	void addProducts(List<Product> products);

	Product getProduct(String productId);

	void commitProducts();

	void logPurchaseSuccessEvent(String productId, String currencyCode, double amount, HashMap<String, String> details);

	void onProductOrdered(String productId, String orderId, long purchaseTime);
}

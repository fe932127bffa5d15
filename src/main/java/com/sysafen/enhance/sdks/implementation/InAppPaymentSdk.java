/*
 * Base for payment SDKs. Subclasses run purchases and consumes against their service, report
 * availability, rebuild the product cache, and announce outcomes through the public on… methods.
 * The cache is rebuilt in stages: removeAllProducts empties it, addProducts gathers batches, and
 * commitProducts swaps the gathered list in; until the commit, getProduct reads the list as it
 * was. One caller is held for purchases and one for consumes. initPurchaseCallbacks and
 * initConsumeCallbacks must run before the matching outcome methods, which forward to that caller.
 * A successful consume also starts a product reload.
 */
package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A payment SDK: it caches the products that its service sells and tells the caller of a purchase
 * or consume how it ended.
 */
public abstract class InAppPaymentSdk extends Sdk {

    /**
     * Event name logged on a successful purchase. It reaches the analytics SDKs through
     * Enhance.logCustomEvent, and the purchase test looks for "design event purchase_success".
     */
    public static final String PURCHASE_SUCCESS_EVENT = "purchase_success";

    /**
     * False until the subclass reports otherwise; while it is false, Enhance passes over this SDK.
     */
    private boolean available;

    private List<Product> products = new ArrayList<>();
    // Products collected by addProducts until commitProducts makes them the cache.
    private List<Product> collectedProducts = new ArrayList<>();

    /**
     * Only the latest purchase's caller and product id are held. initPurchaseCallbacks replaces
     * both, and every outcome goes to whichever caller was set last.
     */
    private InAppPaymentPurchaseCallback purchaseCallbacks;
    private String purchaseProductId;
    private InAppPaymentConsumeCallback consumeCallbacks;
    private String consumeProductId;

    public abstract void attemptPurchase(InAppPaymentPurchaseCallback callbacks, String productId);

    public abstract void consume(InAppPaymentConsumeCallback callbacks, String productId);

    protected abstract void updateAndCacheAllProducts();

    protected void reportAvailability(boolean available) {
        logDebug("available: " + available);
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Discards the cache and any gathered batch that was never committed.
     */
    protected void removeAllProducts() {
        products = new ArrayList<>();
        collectedProducts = new ArrayList<>();
    }

    protected void addProducts(List<Product> products) {
        collectedProducts.addAll(products);
    }

    /**
     * The gathered list becomes the cache as it is, and a new one is started, so the cache is
     * replaced whole, never merged. For example, gathering 3 products and then 2 and committing
     * caches 5; a second commit with nothing gathered caches 0.
     */
    protected void commitProducts() {
        products = collectedProducts;
        collectedProducts = new ArrayList<>();
        logDebug(products.size() + " products cached");
    }

    /**
     * @param productId an Enhance id or a service SKU id
     * @return the cached product, or null
     */
    public Product getProduct(String productId) {
        // Matches either id, and the first match in cache order wins; in the tests "coins" and
        // "coins_100" return the same product. productId must be non-null, because equals is
        // called on it.
        for (Product product : products) {
            if (productId.equals(product.enhanceId) || productId.equals(product.serviceSkuId)) {
                return product;
            }
        }
        return null;
    }

    protected void initPurchaseCallbacks(InAppPaymentPurchaseCallback callbacks, String productId) {
        purchaseCallbacks = callbacks;
        purchaseProductId = productId;
    }

    protected void initConsumeCallbacks(InAppPaymentConsumeCallback callbacks, String productId) {
        consumeCallbacks = callbacks;
        consumeProductId = productId;
    }

    public void onPurchaseSuccess() {
        logDebug("purchase succeeded: " + purchaseProductId);
        purchaseCallbacks.onPurchaseSuccess();
    }

    public void onPurchasePending() {
        logDebug("purchase pending: " + purchaseProductId);
        purchaseCallbacks.onPurchasePending();
    }

    public void onPurchaseFailed() {
        logDebug("purchase failed: " + purchaseProductId);
        purchaseCallbacks.onPurchaseFailed();
    }

    /**
     * The caller is told first, and then updateAndCacheAllProducts asks the subclass to reload.
     * The consumed purchase leaves the cache only when that reload commits; the consume test sees
     * no token after idling.
     */
    public void onConsumeSuccess() {
        logDebug("consume succeeded: " + consumeProductId);
        consumeCallbacks.onConsumeSuccess();
        updateAndCacheAllProducts();
    }

    public void onConsumeFailed() {
        logDebug("consume failed: " + consumeProductId);
        consumeCallbacks.onConsumeFailed();
    }

    /**
     * Copies details and then sets productId, currencyCode and amount, so these three replace
     * entries of the same name. The amount is String.valueOf of the double, for example 0.99
     * becomes "0.99". The event goes through the facade and so reaches every enabled analytics
     * SDK.
     */
    protected void logPurchaseSuccessEvent(String productId, String currencyCode, double amount, Map<String, String> details) {
        Map<String, String> values = new HashMap<>(details);
        values.put("productId", productId);
        values.put("currencyCode", currencyCode);
        values.put("amount", String.valueOf(amount));
        Enhance.logCustomEvent(PURCHASE_SUCCESS_EVENT, values);
    }
}

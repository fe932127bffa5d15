package com.sysafen.enhance.sdks.implementation.inapppayment;

import java.util.ArrayList;
import java.util.List;

/**
 * A product that the payment service sells, known by its Enhance id and its service SKU id.
 */
public class Product {

    public final String serviceSkuId;
    public final String enhanceId;

    public String type;
    public String title;
    public String description;
    public String localisedPrice;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public int purchaseState;

    // Tokens of the purchases of this product that the user holds.
    private final List<String> purchaseTokens = new ArrayList<>();

    public Product(String type, String serviceSkuId, String enhanceId) {
        this.type = type;
        this.serviceSkuId = serviceSkuId;
        this.enhanceId = enhanceId;
    }

    public double getPrice() {
        return priceAmountMicros / 1000000.0;
    }

    public void addPurchaseToken(String token) {
        purchaseTokens.add(token);
    }

    public String getFirstPurchaseToken() {
        return purchaseTokens.isEmpty() ? null : purchaseTokens.get(0);
    }

    public int getItemCount() {
        return purchaseTokens.size();
    }

    @Override
    public String toString() {
        return enhanceId + " (" + type + " " + serviceSkuId + "): " + title + ", " + localisedPrice;
    }
}

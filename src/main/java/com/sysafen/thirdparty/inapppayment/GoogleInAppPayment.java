/*
 * Google Play in-app billing adapter for Enhance. The constructor uses a metadata flag to pick one
 * of two billing implementation classes and builds it by reflection, passing itself, a listener
 * and an optional default SKU map. The implementation talks back through that listener to report
 * availability, refresh and commit the product cache, log purchases and forward order details to
 * an optional OperatorIntegrationListener. Purchase, consume and product refresh do nothing until
 * the listener has reported billing as available.
 */
package com.sysafen.thirdparty.inapppayment;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;
import com.sysafen.thirdparty.inapppayment.googleiap.GoogleBillingImplListener;
import com.sysafen.thirdparty.inapppayment.googleiap.GoogleBillingVersionImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleInAppPayment extends InAppPaymentSdk {

    public static final String SDK_ID = "googleiap";
    public static final String SDK_NAME = "GoogleIAP";

    /**
     * Changed only through reportBillingAvailability, so it stays false until the billing
     * implementation reports; it gates every billing call below.
     */
    private boolean m_initialized;
    private boolean useLegacyGoogleBillingVersion = false;

    /**
     * Stays null if reflection fails in the constructor; the m_initialized checks stand between
     * callers and its methods.
     */
    private GoogleBillingVersionImpl googleBillingImpl;
    private OperatorIntegrationListener operatorIntegrationListener;

    private GoogleBillingImplListener googleBillingImplListener = new GoogleBillingImplListener() {
        @Override
        public void reportBillingAvailability(boolean available) {
            // The flag is stored before the base class is told, and a later false report turns
            // purchase and consume back into immediate failures.
            m_initialized = available;
            reportAvailability(m_initialized);
        }

        @Override
        public void updateAndCacheAllProducts() {
            // The GoogleInAppPayment.this qualifier is needed because an unqualified call inside
            // this anonymous class would resolve to the listener's own same-named method and
            // recurse forever.
            GoogleInAppPayment.this.updateAndCacheAllProducts();
        }

        @Override
        public void addProducts(List<Product> products) {
            GoogleInAppPayment.this.addProducts(products);
        }

        @Override
        public Product getProduct(String productId) {
            return GoogleInAppPayment.this.getProduct(productId);
        }

        @Override
        public void commitProducts() {
            GoogleInAppPayment.this.commitProducts();
        }

        @Override
        public void logPurchaseSuccessEvent(String productId, String currencyCode, double amount, HashMap<String, String> details) {
            GoogleInAppPayment.this.logPurchaseSuccessEvent(productId, currencyCode, amount, details);
        }

        @Override
        public void onProductOrdered(String productId, String orderId, long purchaseTime) {
            // Notify Listener to feed back information to call Operator Integration server.
            // If has no OperatorIntegrationListener, don't notify.
            if (operatorIntegrationListener != null) {
                operatorIntegrationListener.onProductOrdered(productId, orderId, purchaseTime);
            }
        }
    };

    public GoogleInAppPayment() {
        // With no default SKU map, null is passed on to the billing implementation's constructor.
        this(null);
    }

    @SuppressWarnings("unchecked")
    public GoogleInAppPayment(Map<String, String> defaultSkuList) {
        try {
            // Check if it should use legacy version
            useLegacyGoogleBillingVersion = Enhance.getBooleanMetadata("co.dorlerio.googleiap.use_legacy_version");

            // Instantiate & initialize the billing implementation by reflection
            Class<GoogleBillingVersionImpl> billingImplClass =
                    (Class<GoogleBillingVersionImpl>) Class.forName(useLegacyGoogleBillingVersion ?
                            "com.sysafen.thirdparty.inapppayment.googleiap.GoogleBillingV122Impl" :
                            "com.sysafen.thirdparty.inapppayment.googleiap.GoogleBillingV400Impl");
            // The chosen class must have a public constructor taking exactly (GoogleInAppPayment,
            // GoogleBillingImplListener, Map); otherwise NoSuchMethodException is thrown and
            // caught below.
            Constructor<GoogleBillingVersionImpl> billingImplConstructor =
                    billingImplClass.getConstructor(GoogleInAppPayment.class,
                            GoogleBillingImplListener.class,
                            Map.class);

            googleBillingImpl =
                    billingImplConstructor.newInstance(GoogleInAppPayment.this,
                            googleBillingImplListener,
                            defaultSkuList);
        }
        catch (Exception e) {
            // Any failure, from a missing class to a constructor that throws, is only printed and
            // leaves googleBillingImpl null.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        try {
            if (googleBillingImpl != null) {
                // The version comes from the chosen implementation, so it shows which billing
                // variant is in use; "0.0.0" is returned when none exists or it throws.
                return googleBillingImpl.getImplVersion();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        catch( Error e ) {
            e.printStackTrace();
        }
        return "0.0.0";
    }

    @Override
    public String getSdkId() {
        return SDK_ID;
    }

    @Override
    public boolean autoEnable() {
        return true;
    }

    @Override
    public void attemptPurchase(InAppPaymentPurchaseCallback callbacks, String productId) {
        // Callbacks are stored first so that onPurchaseFailed, called when billing is unavailable,
        // reaches this caller for this productId.
        initPurchaseCallbacks(callbacks, productId);
        if( !m_initialized ) {
            onPurchaseFailed();
            return;
        }
        googleBillingImpl.purchase(productId);
    }

    @Override
    public void consume(InAppPaymentConsumeCallback callbacks, String productId) {
        // As in attemptPurchase, callbacks are registered before the availability check so that an
        // immediate failure can be reported.
        initConsumeCallbacks(callbacks, productId);
        if( !m_initialized ) {
            onConsumeFailed();
            return;
        }
        googleBillingImpl.consume(productId);
    }

    @Override
    protected void updateAndCacheAllProducts() {
        if( !m_initialized ) return;
        // The product cache is emptied before the reload; the implementation refills it through
        // the listener's addProducts and commitProducts.
        removeAllProducts();
        googleBillingImpl.loadSkuDetails();
    }

    /**
     * Passing null stops order notifications, because onProductOrdered checks for null.
     */
    public void setOperatorIntegrationListener(OperatorIntegrationListener listener) {
        this.operatorIntegrationListener = listener;
    }

    /**
     * Receives the product id, order id and purchase time for each order the billing
     * implementation reports.
     */
    public interface OperatorIntegrationListener {
        void onProductOrdered(String productId, String orderId, long purchaseTime);
    }
}

/*
 * Checks the Google payment SDK through Enhance. Products load from the manifest; unpaid and
 * unsigned purchases fail and a pending one waits; signed ones succeed, are logged and are
 * reported as ordered; consume works only on an owned product. Each test makes an RSA key pair and
 * signs purchase JSON with SHA1withRSA. trustTestKey puts the public key into the meta-data, so
 * only signatures from that pair verify. purchaseAndPay starts a purchase, drops the client's
 * queued answer, and delivers the chosen purchase to the purchases listener instead.
 */
package com.sysafen.thirdparty.inapppayment;

import static com.sysafen.enhance.TestSupport.field;
import static com.sysafen.enhance.TestSupport.idle;
import static com.sysafen.enhance.TestSupport.log;
import static com.sysafen.enhance.TestSupport.metadata;
import static com.sysafen.enhance.TestSupport.payment;
import static com.sysafen.enhance.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.TestSupport.Heard;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store stand-in answers unpaid; a paid purchase here is one that the test signs with its own
 * key pair, whose public key it alone puts into the meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPaymentTest {

    private KeyPair keys;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        // A fresh pair per test, so a signature made in one test never verifies in another.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // ownedPurchases is a static field on BillingClient that lasts between tests, so it is
        // emptied before each one.
        owned().clear();
    }

    @SuppressWarnings("unchecked")
    private static List<Purchase> owned() throws Exception {
        return (List<Purchase>) field(BillingClient.class, "ownedPurchases");
    }

    private void trustTestKey() {
        // The public key's encoded form, Base64 without line breaks, stored under the meta-data
        // key the SDK reads.
        metadata().putString("fgl.googleiap.license_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    private Purchase purchase(String sku, int state, boolean signed) throws Exception {
        // For sku coins_100 this gives orderId "order-coins_100", token "token-coins_100" and
        // purchaseTime 42, the values the tests assert on later.
        String json = "{\"orderId\":\"order-" + sku + "\",\"productIds\":[\"" + sku + "\"],\"purchaseTime\":42,"
                + "\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":" + state + "}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // An unsigned purchase gets a signature made over other bytes: well formed, but not
        // matching the JSON.
        signature.update(signed ? json.getBytes() : "something else".getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    /** The billing flow for the product ends as a paying user's would, with the purchase. */
    private void purchaseAndPay(String productId, Purchase purchase) throws Exception {
        Enhance.attemptPurchase(productId, heard);
        // Reflection path from the enabled SDK to its googleBillingImpl and then to its
        // billingClient.
        Object client = field(field(payment(), "googleBillingImpl"), "billingClient");
        ((Handler) field(client, "handler")).removeCallbacksAndMessages(null); // the stand-in's unpaid answer
        ((PurchasesUpdatedListener) field(client, "purchasesUpdatedListener"))
                .onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase));
        // Lets work queued on the main looper run before the test reads the outcomes.
        idle();
    }

    @Test
    public void productsLoadFromTheManifestSkuList() throws Exception {
        start();
        Product coins = payment().getProduct("coins");
        assertEquals("100 Coins", coins.title);
        assertEquals("$0.99", coins.localisedPrice);
        // getPrice divides micros by 1,000,000, so 0.99 means 990000 micros.
        assertEquals(0.99, coins.getPrice(), 1e-9);
        assertEquals("inapp", coins.type);
        assertEquals("Remove Ads", payment().getProduct("no_ads").title);
        assertEquals("subs", payment().getProduct("vip").type);
        // Looking up the SKU id returns the same cached product as the Enhance id "coins".
        assertEquals(coins, payment().getProduct("coins_100"));
    }

    @Test
    public void unpaidPurchaseFails() {
        start();
        Enhance.attemptPurchase("coins", heard);
        idle();
        assertEquals(Arrays.asList("onPurchaseFailed"), heard.outcomes);
    }

    @Test
    public void paidPurchaseSucceedsIsLoggedAndOrdered() throws Exception {
        trustTestKey();
        start();
        List<String> ordered = new ArrayList<>();
        // The listener receives the SKU id, order id and purchase time from the purchase JSON:
        // "coins_100 order-coins_100 42".
        payment().setOperatorIntegrationListener((productId, orderId, time) -> ordered.add(productId + " " + orderId + " " + time));
        purchaseAndPay("coins", purchase("coins_100", Purchase.PurchaseState.PURCHASED, true));
        assertEquals(Arrays.asList("onPurchaseSuccess"), heard.outcomes);
        assertTrue(log("GameAnalytics").contains("design event " + "purchase_success"));
        assertEquals(Arrays.asList("coins_100 order-coins_100 42"), ordered);
    }

    @Test
    public void pendingOrUnverifiedPurchaseIsNoSuccess() throws Exception {
        trustTestKey();
        start();
        purchaseAndPay("no_ads", purchase("remove_ads", Purchase.PurchaseState.PENDING, true));
        purchaseAndPay("coins", purchase("coins_100", Purchase.PurchaseState.PURCHASED, false));
        // PENDING gives onPurchasePending, and the PURCHASED purchase with a mismatched signature
        // gives onPurchaseFailed.
        assertEquals(Arrays.asList("onPurchasePending", "onPurchaseFailed"), heard.outcomes);
    }

    @Test
    public void purchasedProductConsumesRightAfter() throws Exception {
        trustTestKey();
        start();
        Purchase coins = purchase("coins_100", Purchase.PurchaseState.PURCHASED, true);
        // The sold purchase is also listed as owned, so the consume that follows finds it and
        // succeeds.
        owned().add(coins); // the store owns what it sold
        purchaseAndPay("coins", coins);
        Enhance.consume("coins", heard);
        idle();
        assertEquals(Arrays.asList("onPurchaseSuccess", "onConsumeSuccess"), heard.outcomes);
    }

    @Test
    public void ownedPurchaseIsAttachedOnlyWhenItsSignatureHolds() throws Exception {
        owned().add(purchase("coins_100", Purchase.PurchaseState.PURCHASED, true));
        // With no key in the meta-data, nothing verifies, so coins holds no purchases.
        start(); // the shipped manifest has no key: nothing verifies
        assertEquals(0, payment().getProduct("coins").getItemCount());

        trustTestKey();
        // At the second start the signed coins purchase is still owned and now verifies, while the
        // unsigned remove_ads one does not: no_ads holds 0 items and coins gets token-coins_100.
        owned().add(purchase("remove_ads", Purchase.PurchaseState.PURCHASED, false));
        start();
        assertEquals(0, payment().getProduct("no_ads").getItemCount());
        assertEquals("token-coins_100", payment().getProduct("coins").getFirstPurchaseToken());
    }

    @Test
    public void ownedInAppProductFailsAtOnce() throws Exception {
        trustTestKey();
        owned().add(purchase("coins_100", Purchase.PurchaseState.PURCHASED, true));
        start();
        // An owned in-app product fails at once, before any idle.
        Enhance.attemptPurchase("coins", heard);
        assertEquals(Arrays.asList("onPurchaseFailed"), heard.outcomes);
    }

    @Test
    public void consumeSucceedsOnlyForAnOwnedProduct() throws Exception {
        trustTestKey();
        owned().add(purchase("coins_100", Purchase.PurchaseState.PURCHASED, true));
        start();
        // The first consume succeeds and the reload drops the coins token. no_ads owns nothing and
        // fails, and consuming coins again fails because no token is left.
        Enhance.consume("coins", heard);
        idle();
        Enhance.consume("no_ads", heard);
        Enhance.consume("coins", heard);
        idle();
        assertEquals(Arrays.asList("onConsumeSuccess", "onConsumeFailed", "onConsumeFailed"), heard.outcomes);
        assertNull(payment().getProduct("coins").getFirstPurchaseToken());
    }

    @Test
    public void purchaseAndConsumeFailWithoutBilling() {
        // With the legacy flag set, both calls fail at once, with no idle between them and the
        // assert.
        metadata().putBoolean("co.dorlerio.googleiap.use_legacy_version", true);
        start();
        Enhance.attemptPurchase("coins", heard);
        Enhance.consume("coins", heard);
        assertEquals(Arrays.asList("onPurchaseFailed", "onConsumeFailed"), heard.outcomes);
    }
}

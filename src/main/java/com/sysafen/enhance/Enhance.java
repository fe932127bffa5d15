/*
 * Enhance tracks the app's application context and foreground activity through the lifecycle
 * hooks, and on the first activity creation builds its SDKs and enables them; every later call
 * uses them. Analytics calls go to each enabled AnalyticsSdk. Purchase and consume go to the first
 * enabled payment SDK that reports itself available, or fail at once through the caller's callback
 * when none does. Intents with the INVOKE action are caught by interceptIntent and turned into the
 * same calls, with OutcomeCallbacks logging the outcomes. onActivityCreate must run before any
 * event, purchase or consume call, because those loop over the list it creates.
 */
package com.sysafen.enhance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.Sdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.thirdparty.analytics.AnalyticsGameAnalytics;
import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The facade that the app calls: it follows the app's activities and hands each call to the SDKs
 * that it has enabled.
 */
public class Enhance {

    public static final String TAG = "Enhance";
    /**
     * Action that marks an intent as a call to Enhance: interceptIntent compares the intent's
     * action with it, and the tests build their INVOKE intents from it.
     */
    public static final String INVOKE_ACTION = "com.sysafen.INVOKE";

    /**
     * Set from every created activity. getMetadata reads the manifest through it, so before the
     * first onActivityCreate a metadata read throws inside getMetadata, is logged there, and reads
     * as absent.
     */
    private static Context applicationContext;
    /**
     * The activity last created, started or resumed. It is cleared only when that same activity is
     * destroyed, so destroying a background activity leaves it in place.
     */
    private static Activity foregroundActivity;
    // The enabled SDKs; null until the first onActivityCreate starts Enhance.
    private static List<Sdk> enabledSdks;

    /**
     * The activity and its context are recorded on every call, but the SDKs are built only while
     * enabledSdks is null. A second or re-created activity therefore does not build them again;
     * the lifecycle test checks that GoogleIAP is enabled once.
     */
    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreate");
        applicationContext = activity.getApplicationContext();
        foregroundActivity = activity;
        if (enabledSdks == null) {
            start();
        }
    }

    /**
     * enabledSdks is assigned before any SDK is created, so it is non-null even when creation
     * fails, and onActivityCreate's null check will not try again.
     */
    private static void start() {
        enabledSdks = new ArrayList<>();
        List<Sdk> sdks = new ArrayList<>();
        // Error is caught as well as Exception, so a linkage error such as a missing class is
        // logged instead of ending activity creation. A throw stops creation at that point: if the
        // payment SDK's constructor throws, the analytics SDK is not created either. Only SDKs
        // already added are considered, and list order later decides which payment SDK is found
        // first.
        try {
            sdks.add(new GoogleInAppPayment());
            sdks.add(new AnalyticsGameAnalytics());
        } catch (Exception e) {
            Log.e(TAG, "can't create SDKs", e);
        } catch (Error e) {
            Log.e(TAG, "can't create SDKs", e);
        }
        // Only SDKs whose autoEnable() returns true are enabled. Each one logs "enabled name
        // version (id)", for example "enabled GameAnalytics 3.5.10 (gameanalytics)", which is the
        // line the lifecycle test looks for.
        for (Sdk sdk : sdks) {
            if (sdk.autoEnable()) {
                enabledSdks.add(sdk);
                Log.d(TAG, "enabled " + sdk.getSdkName() + " " + sdk.getSdkVersion() + " (" + sdk.getSdkId() + ")");
            }
        }
    }

    /**
     * Starting or resuming also makes the activity foreground, so returning to an activity that
     * was not re-created restores it.
     */
    public static void onActivityStart(Activity activity) {
        Log.d(TAG, "onActivityStart");
        foregroundActivity = activity;
    }

    public static void onActivityResume(Activity activity) {
        Log.d(TAG, "onActivityResume");
        foregroundActivity = activity;
    }

    /**
     * Pause and stop only log; the foreground activity stays set until another activity takes its
     * place or it is destroyed.
     */
    public static void onActivityPause(Activity activity) {
        Log.d(TAG, "onActivityPause");
    }

    public static void onActivityStop(Activity activity) {
        Log.d(TAG, "onActivityStop");
    }

    public static void onActivityDestroy(Activity activity) {
        Log.d(TAG, "onActivityDestroy");
        // Compared by identity, so only destroying the current foreground activity clears it.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onActivityBackPressed(Activity activity) {
        Log.d(TAG, "onActivityBackPressed");
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Any failure here is logged and returns null, which both typed readers treat as absent.
     * ApplicationInfo.metaData is itself null when the manifest declares no meta-data.
     */
    private static Bundle getMetadata() {
        try {
            return applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            Log.e(TAG, "can't read metadata", e);
            return null;
        }
    }

    /**
     * @return the manifest's meta-data value, or null when absent
     */
    public static String getStringMetadata(String key) {
        Bundle metadata = getMetadata();
        return metadata == null ? null : metadata.getString(key);
    }

    /**
     * @return the manifest's meta-data value, or false when absent
     */
    public static boolean getBooleanMetadata(String key) {
        Bundle metadata = getMetadata();
        // Bundle.getBoolean returns the default false for a missing key, and also for a key whose
        // value is not a boolean.
        return metadata != null && metadata.getBoolean(key, false);
    }

    public static void logCustomEvent(String eventName) {
        // Fans out to every enabled AnalyticsSdk in list order; when none is enabled the event is
        // dropped without notice.
        for (Sdk sdk : enabledSdks) {
            if (sdk instanceof AnalyticsSdk) {
                ((AnalyticsSdk) sdk).logCustomEvent(eventName);
            }
        }
    }

    public static void logCustomEvent(String eventName, Map<String, String> eventValues) {
        // The same map reference is handed to each analytics SDK in turn.
        for (Sdk sdk : enabledSdks) {
            if (sdk instanceof AnalyticsSdk) {
                ((AnalyticsSdk) sdk).logCustomEvent(eventName, eventValues);
            }
        }
    }

    /**
     * Returns the first enabled payment SDK whose isAvailable() is true at the moment of the call.
     * Availability is whatever the SDK last reported, so a call made before its billing setup
     * reports back gets null.
     */
    private static InAppPaymentSdk getAvailablePaymentSdk() {
        for (Sdk sdk : enabledSdks) {
            if (sdk instanceof InAppPaymentSdk && ((InAppPaymentSdk) sdk).isAvailable()) {
                return (InAppPaymentSdk) sdk;
            }
        }
        return null;
    }

    public static void attemptPurchase(String productId, InAppPaymentPurchaseCallback callback) {
        InAppPaymentSdk sdk = getAvailablePaymentSdk();
        // With no available SDK the caller hears onPurchaseFailed before attemptPurchase returns;
        // the legacy-version test depends on hearing this failure without idling the looper.
        if (sdk == null) {
            callback.onPurchaseFailed();
            return;
        }
        sdk.attemptPurchase(callback, productId);
    }

    public static void consume(String productId, InAppPaymentConsumeCallback callback) {
        InAppPaymentSdk sdk = getAvailablePaymentSdk();
        if (sdk == null) {
            callback.onConsumeFailed();
            return;
        }
        sdk.consume(callback, productId);
    }

    /**
     * Performs the call that an INVOKE intent names, as if Enhance had received it as a broadcast:
     * extra "method" names the call, extra "param" is the event name or product id.
     */
    public static void emulateBroadcastReceive(Context context, Intent intent) {
        // A missing extra reads as null. A null method falls through to the unknown branch and
        // only logs, while a null param is passed on as it is.
        String method = intent.getStringExtra("method");
        String param = intent.getStringExtra("param");
        Log.d(TAG, "invoke " + method + "(" + param + ")");
        if ("logCustomEvent".equals(method)) {
            logCustomEvent(param);
        } else if ("attemptPurchase".equals(method)) {
            // No app caller waits on these calls, so the outcomes are only logged, tagged with the
            // param as product id.
            attemptPurchase(param, new OutcomeCallbacks(param));
        } else if ("consume".equals(method)) {
            consume(param, new OutcomeCallbacks(param));
        } else {
            Log.d(TAG, "unknown method: " + method);
        }
    }

    /**
     * @return true when Enhance performed the intent, so it must not be started
     */
    public static boolean interceptIntent(Activity activity, Intent intent) {
        // The constant comes first in equals, so an intent with no action returns false. True
        // tells the caller not to pass the intent on: the tests show that an INVOKE activity start
        // starts nothing and an INVOKE broadcast is not recorded as sent.
        if (INVOKE_ACTION.equals(intent.getAction())) {
            emulateBroadcastReceive(activity, intent);
            return true;
        }
        return false;
    }

    /**
     * Callbacks of a purchase or consume that hand each outcome's name to tell(), which logs it.
     */
    public static class OutcomeCallbacks implements InAppPaymentPurchaseCallback, InAppPaymentConsumeCallback {

        /**
         * Reported with every outcome; subclasses read it, for example the AIR context sends it as
         * the status event's level.
         */
        protected final String productId;

        public OutcomeCallbacks(String productId) {
            this.productId = productId;
        }

        /**
         * Every outcome passes through here. Subclasses override only this method to send outcomes
         * elsewhere, such as AIR status events or the tests' recorded list, without redefining the
         * five callbacks.
         */
        protected void tell(String outcome) {
            Log.d(TAG, outcome + " " + productId);
        }

        /**
         * Each callback passes its own method name as the outcome, so listeners match on strings
         * such as "onPurchaseFailed coins".
         */
        @Override
        public void onPurchaseSuccess() {
            tell("onPurchaseSuccess");
        }

        @Override
        public void onPurchasePending() {
            tell("onPurchasePending");
        }

        @Override
        public void onPurchaseFailed() {
            tell("onPurchaseFailed");
        }

        @Override
        public void onConsumeSuccess() {
            tell("onConsumeSuccess");
        }

        @Override
        public void onConsumeFailed() {
            tell("onConsumeFailed");
        }
    }
}

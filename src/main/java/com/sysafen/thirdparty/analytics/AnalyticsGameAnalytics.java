/*
 * Adapter that plugs GameAnalytics into the Enhance analytics framework. Setup happens once, in
 * the constructor of the first instance: it reads the game and secret keys from metadata, checks
 * the API level and the enabled flag, then initialises the SDK with the foreground activity.
 * logCustomEvent sends design events only when that setup succeeded, and drops any event values.
 */
package com.sysafen.thirdparty.analytics;

import android.app.Activity;
import android.os.Build;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.Map;

public class AnalyticsGameAnalytics extends AnalyticsSdk {

    // Basic constants
    public static final String SDK_NAME = "GameAnalytics";
    public static final String SDK_VERSION = "3.5.10";
    public static final String SDK_ID = "gameanalytics";
    private static final String ENABLED_METADATA = "fgl.gameanalytics.enabled";
    private static final String GAMEKEY_METADATA = "fgl.gameanalytics.game_key";
    private static final String SECRETKEY_METADATA= "fgl.gameanalytics.secret_key";

    // Singleton
    private static AnalyticsGameAnalytics m_instance;

    private String secretKey;
    private String gameKey;

    /**
     * Set only after initializeWithGameKey returns without throwing, and read by logCustomEvent,
     * so a failed or skipped setup silently drops every event.
     */
    private boolean m_configured;

    public AnalyticsGameAnalytics() {
        // Only the first construction does setup; any later instance leaves m_configured false and
        // so logs nothing.
        if (m_instance == null) {
            m_instance = this;
            gameKey = Enhance.getStringMetadata(GAMEKEY_METADATA);
            secretKey = Enhance.getStringMetadata(SECRETKEY_METADATA);
            // Below API 14 setup stops before the SDK is touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                logDebug("Kidoz requires at least Android API v14, but device has API v" + Build.VERSION.SDK_INT);
                return;
            }
            // Sanity check for presence of all necessary credentials
            if (secretKey == null || gameKey == null || !Enhance.getBooleanMetadata(ENABLED_METADATA)) {
                // Either key missing, or the enabled flag not true, leaves the SDK uninitialised.
                logDebug("not configured");
                return;
            }

            // The SDK is given whatever activity Enhance reports as foreground when the
            // constructor runs.
            Activity foregroundActivity = Enhance.getForegroundActivity();
            try {
                logDebug("initialize SDK");
                GameAnalytics.initializeWithGameKey(foregroundActivity, gameKey, secretKey);
                m_configured = true;
            }
            catch( Exception e ) {
                // Both Exceptions and Errors are caught and logged, so an SDK failure does not
                // escape the constructor and m_configured stays false.
                logError("exception in GameAnalytics: " + e.toString(), e);
            }
            catch( Error e ) {
                logError("error in GameAnalytics: " + e.toString(), e);
            }
        }
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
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
    public void logCustomEvent(String eventName) {
        if (m_configured) {
            try {
                GameAnalytics.addDesignEventWithEventId(eventName);
            } catch( Exception e ) {
                logError("exception in GameAnalytics: " + e.toString(), e);
            } catch( Error e ) {
                logError("error in GameAnalytics: " + e.toString(), e);
            }
        }
    }

    @Override
    public void logCustomEvent(String eventName, Map<String, String> eventValues) {
        // The values map is ignored; only the event name goes to GameAnalytics as a design event.
        logCustomEvent(eventName);
    }

}

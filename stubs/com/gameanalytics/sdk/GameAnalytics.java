package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the GameAnalytics SDK: after setup, each design event is written to Android's log
 * with the game key; before it, events are dropped.
 */
public class GameAnalytics {

    public static final String TAG = "GameAnalytics";

    private static String gameKey;

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        GameAnalytics.gameKey = gameKey;
        Log.d(TAG, "initialized for game " + gameKey);
    }

    public static void addDesignEventWithEventId(String eventId) {
        if (gameKey == null) {
            Log.d(TAG, "not initialized, design event dropped: " + eventId);
            return;
        }
        Log.d(TAG, "design event " + eventId + " for game " + gameKey);
    }
}

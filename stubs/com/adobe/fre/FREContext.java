package com.adobe.fre;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's extension context. A status event is written to Android's
 * log, where AIR would deliver it to the app.
 */
public abstract class FREContext {

    public static final String TAG = "FREContext";

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public void dispatchStatusEventAsync(String code, String level) {
        Log.d(TAG, "status event " + code + " " + level);
    }
}

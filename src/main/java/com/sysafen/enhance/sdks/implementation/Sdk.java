package com.sysafen.enhance.sdks.implementation;

import android.util.Log;

/**
 * What Enhance knows of every SDK that it creates and enables.
 */
public abstract class Sdk {

    private static final String TAG = "Enhance";

    public abstract String getSdkName();

    public abstract String getSdkVersion();

    public abstract String getSdkId();

    /**
     * Whether Enhance enables the SDK as soon as it has created it.
     */
    public abstract boolean autoEnable();

    protected void logDebug(String msg) {
        Log.d(TAG, "[" + getSdkName() + "] " + msg);
    }

    protected void logError(String msg, Throwable t) {
        Log.e(TAG, "[" + getSdkName() + "] " + msg, t);
    }
}

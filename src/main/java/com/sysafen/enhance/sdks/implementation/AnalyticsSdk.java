/*
 * Kind of SDK that both Enhance.logCustomEvent overloads send events to, with or without values.
 */
package com.sysafen.enhance.sdks.implementation;

import java.util.Map;

public abstract class AnalyticsSdk extends Sdk {

    public abstract void logCustomEvent(String eventName);

    public abstract void logCustomEvent(String eventName, Map<String, String> eventValues);
}

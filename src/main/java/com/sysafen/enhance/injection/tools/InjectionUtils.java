package com.sysafen.enhance.injection.tools;

/**
 * Markers around the code that injection puts into an app's activity. They do nothing when run.
 */
public class InjectionUtils {

    public static void START_INJECTION() {
    }

    public static void END_INJECTION() {
    }
}

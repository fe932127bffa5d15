package com.sysafen.enhance;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.adobe.air.StaticPageActivity;
import com.sysafen.thirdparty.analytics.AnalyticsGameAnalytics;
import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app afresh for each test: Robolectric keeps static fields between the tests of a run.
 */
public final class TestSupport {

    public static StaticPageActivity start() {
        try {
            setStatic(Enhance.class, "enabledSdks", null);
            setStatic(AnalyticsGameAnalytics.class, "m_instance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        StaticPageActivity activity = Robolectric.buildActivity(StaticPageActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The manifest's meta-data, as Enhance reads it. */
    public static Bundle metadata() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** What was logged under the tag, one message a line. */
    public static String log(String tag) {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /** A private field's value; a Class as target reads a static one. */
    public static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static GoogleInAppPayment payment() throws ReflectiveOperationException {
        for (Object sdk : (List<?>) field(Enhance.class, "enabledSdks")) {
            if (sdk instanceof GoogleInAppPayment) {
                return (GoogleInAppPayment) sdk;
            }
        }
        return null;
    }

    /** The outcomes that a caller of a purchase or consume heard, in order. */
    public static class Heard extends Enhance.OutcomeCallbacks {

        public final List<String> outcomes = new ArrayList<>();

        public Heard() {
            super("");
        }

        @Override
        protected void tell(String outcome) {
            outcomes.add(outcome);
        }
    }
}

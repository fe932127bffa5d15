/*
 * Checks the AIR host activity under Robolectric. Its web view loads the bundled page with the
 * expected settings, Enhance follows its lifecycle and starts the SDKs once, and INVOKE intents,
 * whether broadcast or started as activities, are handled by Enhance and never reach the system.
 * invoke builds such an intent with the "method" and "param" extras that emulateBroadcastReceive
 * reads.
 */
package com.adobe.air;

import static com.sysafen.enhance.TestSupport.log;
import static com.sysafen.enhance.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysafen.enhance.Enhance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StaticPageActivityTest {

    private static Intent invoke(String method, String param) {
        return new Intent(Enhance.INVOKE_ACTION).putExtra("method", method).putExtra("param", param);
    }

    @Test
    public void pageLoadsTheBundledIndexWithItsSettings() {
        WebView adview = start().findViewById(R.id.adview);
        assertEquals("file:///android_asset/index.html", shadowOf(adview).getLastLoadedUrl());
        WebSettings settings = adview.getSettings();
        assertTrue(settings.supportZoom());
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LayoutAlgorithm.NORMAL, settings.getLayoutAlgorithm());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
        assertFalse(adview.isVerticalScrollBarEnabled());
    }

    @Test
    public void enhanceFollowsTheLifecycleAndStartsOnce() {
        start();
        // start() has already created one activity and the SDKs. A second activity must become the
        // foreground without enabling again; the GoogleIAP line's first index equals its last, so
        // it was logged once.
        ActivityController<StaticPageActivity> controller = Robolectric.buildActivity(StaticPageActivity.class).setup();
        assertSame(controller.get(), Enhance.getForegroundActivity());
        assertSame(RuntimeEnvironment.getApplication(), Enhance.getApplicationContext());
        String log = log(Enhance.TAG);
        assertEquals(log, log.indexOf("enabled GoogleIAP 4.0.0 (googleiap)"), log.lastIndexOf("enabled GoogleIAP"));
        assertTrue(log, log.contains("enabled GameAnalytics 3.5.10 (gameanalytics)"));
        // Destroying the foreground activity clears it, since onActivityDestroy clears only on an
        // identity match.
        controller.pause().stop().destroy();
        assertNull(Enhance.getForegroundActivity());
    }

    @Test
    public void invokeBroadcastGoesToEnhanceNotToTheSystem() {
        StaticPageActivity activity = start();
        // The INVOKE broadcast becomes a logCustomEvent and is not recorded as sent. Only
        // other.ACTION is recorded, so the list holds exactly one intent.
        activity.sendBroadcast(invoke("logCustomEvent", "level_up"));
        activity.sendBroadcast(new Intent("other.ACTION"));
        assertTrue(log("GameAnalytics").contains("design event level_up"));
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("other.ACTION", sent.get(0).getAction());
    }

    @Test
    public void invokeStartActivityStartsNothing() {
        StaticPageActivity activity = start();
        // The INVOKE start runs attemptPurchase and leaves no started activity. The ordinary
        // intent after it still starts, which shows that only the INVOKE action is caught.
        activity.startActivity(invoke("attemptPurchase", "coins"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.startActivity(new Intent(activity, StaticPageActivity.class));
        assertEquals(StaticPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

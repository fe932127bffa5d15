/*
 * Checks the AIR extension's context against a started app: each createContext gives a distinct
 * context, a function call reaches Enhance and the analytics SDK, and purchase and consume
 * outcomes return as status events with the product id. call looks the function up by name, passes
 * the value as its only argument, and idles the main looper so queued work has run before the
 * asserts.
 */
package co.dorlerio;

import static com.sysafen.enhance.TestSupport.idle;
import static com.sysafen.enhance.TestSupport.log;
import static com.sysafen.enhance.TestSupport.start;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.gameanalytics.sdk.GameAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnhanceAirExtensionTest {

    private static void call(FREContext context, String function, String value) {
        context.getFunctions().get(function).call(context, new FREObject[] { FREObject.newObject(value) });
        idle();
    }

    @Test
    public void eachCreateContextGivesANewContext() {
        EnhanceAirExtension extension = new EnhanceAirExtension();
        assertNotSame(extension.createContext(""), extension.createContext(""));
    }

    @Test
    public void functionReachesEnhance() {
        start();
        call(new EnhanceAirExtension().createContext(""), "logCustomEvent", "air_event");
        assertTrue(log(GameAnalytics.TAG).contains("design event air_event"));
    }

    @Test
    public void outcomesComeBackAsStatusEvents() {
        start();
        FREContext context = new EnhanceAirExtension().createContext("");
        // Both calls fail in this setup, and each failure is logged under FREContext.TAG as
        // "status event <outcome> <id>": coins gives onPurchaseFailed and vip gives
        // onConsumeFailed.
        call(context, "attemptPurchase", "coins");
        call(context, "consume", "vip");
        String events = log(FREContext.TAG);
        assertTrue(events, events.contains("status event onPurchaseFailed coins"));
        assertTrue(events, events.contains("status event onConsumeFailed vip"));
    }
}

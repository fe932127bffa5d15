/*
 * Checks the GameAnalytics SDK through Enhance: a custom event becomes a design event for the
 * configured game key, events are dropped when the key is missing or the enabled switch is false,
 * and a second instance made outside Enhance logs nothing. Meta-data edits made before start() are
 * what the SDK sees.
 */
package com.sysafen.thirdparty.analytics;

import static com.sysafen.enhance.TestSupport.log;
import static com.sysafen.enhance.TestSupport.metadata;
import static com.sysafen.enhance.TestSupport.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gameanalytics.sdk.GameAnalytics;
import com.sysafen.enhance.Enhance;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsGameAnalyticsTest {

    @Test
    public void customEventBecomesADesignEvent() {
        start();
        Enhance.logCustomEvent("level_up", Collections.singletonMap("level", "2"));
        assertTrue(log(GameAnalytics.TAG).contains("design event level_up for game demo-game-key"));
    }

    @Test
    public void eventsAreDroppedWithoutAKeyOrTheSwitch() {
        // The key is saved so the second round can restore it, which leaves the switch as the only
        // reason nothing is logged there.
        String gameKey = metadata().getString("fgl.gameanalytics.game_key");
        metadata().remove("fgl.gameanalytics.game_key");
        start();
        Enhance.logCustomEvent("without_key");

        metadata().putString("fgl.gameanalytics.game_key", gameKey);
        metadata().putBoolean("fgl.gameanalytics.enabled", false);
        start();
        Enhance.logCustomEvent("switched_off");
        assertFalse(log(GameAnalytics.TAG).contains("design event"));
    }

    @Test
    public void secondInstanceStaysUnconfigured() {
        start();
        // An instance created directly instead of by Enhance.start logs nothing for its event.
        new AnalyticsGameAnalytics().logCustomEvent("from_second");
        assertFalse(log(GameAnalytics.TAG).contains("from_second"));
    }
}

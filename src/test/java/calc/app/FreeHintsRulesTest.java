/*
 * Checks the free-hint rules on the "Rewards" preferences. While unlimited, a hint is used without
 * lowering the count of 4. A periodic award adds one hint only when fewer than 2 are stored and at
 * least 6 hours have passed since the last award.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Free hints: 4 to start, +1 every 6 hours while fewer than 2 are stored, none used while
 * unlimited.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeHintsRulesTest {

    /**
     * Backdates the last award by the given time, so the 6-hour rule can be tested without
     * waiting.
     */
    private static void lastAwardedAgo(SharedPreferences prefs, long millis) {
        prefs.edit().putLong("PeriodicFreeHintLastAwarded", System.currentTimeMillis() - millis).apply();
    }

    @Test
    public void periodicHintOnlyBelowTwoAndUnlimitedUsesNone() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("Rewards", Context.MODE_PRIVATE);
        FreeHintsLiveData hints = new FreeHintsLiveData(context);
        // A new instance starts unlimited, so the consumeHint below leaves the count at 4.
        assertTrue(hints.isUnlimited());
        hints.consumeHint();
        hints.setUnlimited(false);
        assertEquals(4, (int) hints.getHintCount());

        // With 4 stored, which is not below 2, no hint is awarded.
        hints.awardPeriodicHint();
        assertEquals(4, (int) hints.getHintCount());
        for (int i = 0; i < 3; i++) {
            hints.consumeHint();
        }
        // One minute short of 6 hours: the count stays at 1.
        lastAwardedAgo(prefs, TimeUnit.HOURS.toMillis(6) - 60000);
        hints.awardPeriodicHint();
        assertEquals(1, (int) hints.getHintCount());
        // Exactly 6 hours raises the count from 1 to 2, and a further 6 hours at 2 adds none.
        lastAwardedAgo(prefs, TimeUnit.HOURS.toMillis(6));
        hints.awardPeriodicHint();
        assertEquals(2, (int) hints.getHintCount());
        lastAwardedAgo(prefs, TimeUnit.HOURS.toMillis(6));
        hints.awardPeriodicHint();
        assertEquals(2, (int) hints.getHintCount());
    }
}

/*
 * Checks under Robolectric that the test application's log setup reaches SLF4J loggers. Only the
 * configured logger name logs at debug level, and output lands in Android's log under the tag AK,
 * with the logger name prefixed to the formatted message.
 */
package androidlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoggerTest {

    @Test
    public void applicationLevelTakesEffect() {
        // calc.app.Application (created for the test) set "GamePresenter" to DEBUG under tag "AK".
        assertTrue(RuntimeEnvironment.getApplication() instanceof calc.app.Application);
        Logger game = LoggerFactory.getLogger("GamePresenter");
        Logger other = LoggerFactory.getLogger("SomethingElse");
        assertTrue(game.isDebugEnabled());
        assertFalse(other.isDebugEnabled());

        // Clearing first leaves only this test's entries to count.
        ShadowLog.clear();
        game.debug("value={}", 7);
        other.debug("hidden");
        other.warn("shown {} {}", "a", "b");
        // Two entries are expected: the other logger's debug call writes nothing, while the debug
        // call and the warn call write one each.
        assertEquals(2, ShadowLog.getLogsForTag("AK").size());
        ShadowLog.LogItem first = ShadowLog.getLogsForTag("AK").get(0);
        assertEquals(Log.DEBUG, first.type);
        assertEquals("GamePresenter: value=7", first.msg);
        assertEquals("SomethingElse: shown a b", ShadowLog.getLogsForTag("AK").get(1).msg);
    }
}

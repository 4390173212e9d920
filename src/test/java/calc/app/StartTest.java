/*
 * Robolectric tests of the launch path and the main menu. The start helper acts out a returning
 * user: it marks the style picker done, checks that LaunchActivity finishes and starts
 * MainActivity, and then builds MainActivity from that very intent. One test checks which menu
 * buttons and toolbar items a fresh install shows, then taps the one-time tooltip over the
 * overflow button and starts again to see it stays gone. The other checks that back on the menu
 * finishes the activity after a recreate.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.settings.AppPreferences;
import app.tooltip.ToolbarOverflowAnchor;

import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.settings.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: LaunchActivity hands over to MainActivity, which shows the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A returning user's start: the first-run style picker was closed before.
     */
    private static ActivityController<MainActivity> start() {
        // Set before LaunchActivity runs, so its hand-over already sees the picker as closed.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity only hands over: it is finishing by the time setup returns.
        assertTrue(launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from next gives it the exact intent LaunchActivity sent, extras
        // included.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idles so work MainActivity posted during setup, such as showing the tooltip, has run
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void startShowsTheMainMenuWithResumeDisabledOnAnEmptyDatabaseAndTheTooltipOnce() {
        MainActivity main = start().get();
        // No saved games yet, so Resume is disabled while New game is not.
        assertFalse(main.findViewById(R.id.buttonResumeGame).isEnabled());
        assertTrue(main.findViewById(R.id.buttonNewGame).isEnabled());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_how_to_play).isVisible());
        assertTrue(menu.findItem(R.id.menu_game_rules).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        assertEquals("About Calcudoku", menu.findItem(R.id.menu_about).getTitle().toString());
        // billing is unavailable here: nothing to buy
        assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
        assertFalse(menu.findItem(R.id.menu_consume_purchases).isVisible());

        // the one-time tooltip: tapping the overflow button it points at opens the menu
        TextView tooltip = main.findViewById(R.id.tooltipText);
        assertEquals(main.getString(R.string.tooltip_learn_rules), tooltip.getText().toString());
        // The tooltip text sits two levels inside the overlay that takes the touches; the tap goes
        // to the overlay, not to the overflow button.
        View overlay = (View) tooltip.getParent().getParent();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View overflow = ToolbarOverflowAnchor.overflowButtonProvider(toolbar).getAnchor();
        int[] at = new int[2];
        int[] own = new int[2];
        overflow.getLocationInWindow(at);
        overlay.getLocationInWindow(own);
        // Window positions minus the overlay's own give the point in the overlay's frame, plus
        // half the size to hit the centre; an anchor at (300, 40), 48 px square, over an overlay
        // at (0, 24) gives (324, 40).
        float x = at[0] - own[0] + overflow.getWidth() / 2f;
        float y = at[1] - own[1] + overflow.getHeight() / 2f;
        // Only an ACTION_DOWN is sent; the asserts below show that it alone dismisses the tooltip
        // and opens the menu.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.tooltipText));
        assertTrue(toolbar.isOverflowMenuShowing());

        // A second start in the same test no longer shows the tooltip, since the first start
        // already recorded it as shown.
        assertNull(start().get().findViewById(R.id.tooltipText));
    }

    @Test
    public void backOnTheMainMenuFinishesTheActivityAlsoAfterARecreate() {
        ActivityController<MainActivity> controller = start();
        // recreate replaces the instance as a configuration change would, so back is checked on
        // the new activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertNotNull(main.findViewById(R.id.buttonNewGame));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

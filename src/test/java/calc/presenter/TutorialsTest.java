/*
 * Robolectric tests of the "How to play" and "Game rules" pagers. open builds MainActivity, runs a
 * toolbar item and returns the pager it shows, keeping the activity in host for later lookups. The
 * page scripts run on main-looper timers, so tests move the paused clock with idleFor to let a
 * script play. They then read the board from that page's presenter or record which keypad keys the
 * scripts pressed.
 */
package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.puzzle.Board;
import app.settings.AppPreferences;
import calc.app.MainActivity;
import calc.app.ServicesTest;
import ui.pager.LocationPagerAdapter;

/**
 * The "How to play" and "Game rules" pagers, opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    /**
     * The activity from the latest open call; pagesAndButtons and the touch listeners read buttons
     * and resources from it.
     */
    private MainActivity host;

    @Before
    public void freshServices() throws ReflectiveOperationException {
        ServicesTest.resetSingletons();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager open(int menuItem) {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        idle();
        return host.findViewById(R.id.view_pager);
    }

    /**
     * Starting on page 0, back is disabled; next and back move one page each way. After pages - 1
     * more clicks on next the last page is shown, and there next reads Close and returns to the
     * main menu. With 10 pages that is 9 clicks, ending on page 9.
     */
    private void pagesAndButtons(int menuItem, int pages) {
        ViewPager pager = open(menuItem);
        assertEquals(pages, pager.getAdapter().getCount());
        Button back = host.findViewById(R.id.button_back);
        Button next = host.findViewById(R.id.button_next);
        assertFalse(back.isEnabled());

        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(back.isEnabled());
        back.performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        for (int i = 1; i < pages; i++) {
            // The label is checked before each click, so every page before the last shows Next.
            assertEquals(host.getString(R.string.button_next), next.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals(pages - 1, pager.getCurrentItem());
        assertEquals(host.getString(R.string.button_close), next.getText().toString());
        next.performClick();
        idle();
        assertNull(host.findViewById(R.id.view_pager));
        assertNotNull(host.findViewById(R.id.buttonNewGame));
    }

    @Test
    public void howToPlayHasTenPagesAndItsLastButtonClosesIt() {
        pagesAndButtons(R.id.menu_how_to_play, 10);
    }

    @Test
    public void gameRulesHasElevenPagesAndItsLastButtonClosesIt() {
        pagesAndButtons(R.id.menu_game_rules, 11);
    }

    @Test
    public void everyKeyAHowToPlayScriptPressesIsLaidOut() {
        ViewPager pager = open(R.id.menu_how_to_play);
        List<String> presses = new ArrayList<>();
        for (int page = 0; page < 10; page++) {
            // false skips the scroll animation, so the page is current at once.
            pager.setCurrentItem(page, false);
            idle();
            // A final copy of the page number for the lambda, which cannot capture the changing
            // loop variable.
            int shown = page;
            // Listeners go on the keypads of every child the pager holds at that moment, which can
            // include its neighbour pages.
            for (int i = 0; i < pager.getChildCount(); i++) {
                ViewGroup keypad = pager.getChildAt(i).findViewById(R.id.keypad);
                for (int k = 0; k < keypad.getChildCount(); k++) {
                    keypad.getChildAt(k).setOnTouchListener((key, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // A key with a size records just the page number; a zero-size key adds
                            // its resource name, which would show up as a separate entry.
                            presses.add(shown + (key.getWidth() > 0 && key.getHeight() > 0 ? "" : " "
                                    + host.getResources().getResourceEntryName(key.getId())));
                        }
                        // Returning false leaves the touch unconsumed, so the key still handles
                        // the press itself.
                        return false;
                    });
                }
            }
            // 20 simulated seconds give each page's script time to press its keys.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        // each page presses keys, and every pressed key has a size: "page" alone, never "page key"
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", presses.stream().distinct().toList().toString());
    }

    /** Shows the page and lets its script run for the given time. */
    private Board runPage(int menuItem, int page, long millis) {
        ViewPager pager = open(menuItem);
        pager.setCurrentItem(page, false);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Each page has its own presenter in the adapter; the cast holds only for pages that show
        // a puzzle.
        var presenter = (PuzzleTutorialPresenter) ((LocationPagerAdapter) pager.getAdapter()).getPresenter(page);
        return presenter.getPuzzle();
    }

    @Test
    public void theCheckPageMarksTheWrongNumbers() {
        // the check comes at 5.4 s, the script restarts at 8.5 s
        Board board = runPage(R.id.menu_how_to_play, 9, 7_000);
        // its script enters C4=3 and B3=2 (the solution has 5 and 1 there), then presses check
        assertEquals(Set.of(Position.B3, Position.C4), board.getDifferingCells());
    }

    @Test
    public void theLastRulesPageFillsInTheSolution() {
        // 25 cells, one every 1.74 s, then the board holds for 2.5 s before the script restarts
        Board board = runPage(R.id.menu_game_rules, 10, 45_000);
        assertTrue(board.isFull());
        assertTrue(board.isValid());
    }
}

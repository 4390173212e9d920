package calc.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mvp.Location2;
import app.puzzle.Board;
import ui.pager.LocationPagerAdapter;

/**
 * The "How to play" and "Game rules" pagers, opened from a first screen as the main menu opens
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    private ScreenHost host;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager open(Location2 pager) {
        host = Robolectric.buildActivity(ScreenHost.class).setup().get();
        host.menu().flow.push(pager);
        idle();
        return host.findViewById(R.id.view_pager);
    }

    private void pagesAndButtons(Location2 screen, int pages) {
        ViewPager pager = open(screen);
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
            assertEquals(host.getString(R.string.button_next), next.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals(pages - 1, pager.getCurrentItem());
        assertEquals(host.getString(R.string.button_close), next.getText().toString());
        next.performClick();
        idle();
        assertTrue(host.manager.current() instanceof ScreenHost.Menu);
    }

    @Test
    public void howToPlayHasTenPagesAndItsLastButtonClosesIt() {
        pagesAndButtons(new UsageGuideScreen(), 10);
    }

    @Test
    public void gameRulesHasElevenPagesAndItsLastButtonClosesIt() {
        pagesAndButtons(new UsagePagerScreen(), 11);
    }

    /** Shows the page and lets its script run for the given time. */
    private Board runPage(Location2 screen, int page, long millis) {
        ViewPager pager = open(screen);
        pager.setCurrentItem(page, false);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        var presenter = (PuzzleTutorialPresenter) ((LocationPagerAdapter) pager.getAdapter()).getPresenter(page);
        return presenter.getPuzzle();
    }

    @Test
    public void theCheckPageMarksTheWrongNumbers() {
        // the check comes at 5.4 s, the script restarts at 8.5 s
        Board board = runPage(new UsageGuideScreen(), 9, 7_000);
        // its script enters C4=3 and B3=2 (the solution has 5 and 1 there), then presses check
        assertEquals(Set.of(Position.B3, Position.C4), board.getDifferingCells());
    }

    @Test
    public void theLastRulesPageFillsInTheSolution() {
        // 25 cells, one every 1.74 s, then the board holds for 2.5 s before the script restarts
        Board board = runPage(new UsagePagerScreen(), 10, 45_000);
        assertTrue(board.isFull());
        assertTrue(board.isValid());
    }
}

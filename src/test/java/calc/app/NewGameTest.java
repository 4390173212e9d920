/*
 * Drives the new-game screen of MainActivity through its buttons and item pickers. Each test
 * builds a fully set-up activity with the style prompt turned off. It opens the new-game screen
 * from the main menu and presses start, idling the main looper after each click so the screen
 * changes and dialogs show. Saved games are seeded in the shared GameDatabase for puzzles of level
 * l1 at 05x05. The tests then check which puzzle title is shown, or which dialog appears.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleRepository;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;

import com.mimevel.calcudoku.R;
import com.mimevel.widget.ItemPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import puzzleinfo.PuzzleTitles;

/**
 * New game: choose a size and a level, start the next unplayed puzzle.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    /**
     * The 05x05 l1 level, whose children are the puzzles saved and started below.
     */
    private static final PuzzleUri LEVEL = PuzzleUri.ofBase("").appendSegments("05x05", "l1");

    private MainActivity main;

    @Before
    public void setUp() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        // setup() runs the activity through its create, start and resume steps, so the main menu
        // is laid out.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openNewGame() {
        idle();
        main.findViewById(R.id.buttonNewGame).performClick();
        idle();
    }

    private void start() {
        main.findViewById(R.id.buttonStartGame).performClick();
        idle();
    }

    /** Saves puzzle n (1-based) of the level: in progress, or solved. */
    private void save(int n, boolean solved) {
        GameDatabase db = GameDatabase.getInstance(main);
        BelraRaGameState game = db.findGame(PuzzleUri.ofVersion(LEVEL.path, n));
        // Saves the puzzle's own unchanged data as progress, with a timer value of 1000 and the
        // given solved flag.
        game.withProgress(1000, solved, Map.of(0, game.getOrLoadPuzzleData(main).toBytes()));
        db.saveGame(game);
    }

    private void assertGameOpen(int n) {
        // The open game is recognised by its title text being visible anywhere in the window.
        assertTrue(shows(main.getWindow().getDecorView(), PuzzleTitles.titleFor(main, PuzzleUri.ofVersion(LEVEL.path, n))));
    }

    /**
     * Depth-first search of the view tree: a matching TextView counts only if it is shown, and a
     * hidden match lets the search go on with later siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pickersListTheShippedSizesAndThatSizesLevels() {
        openNewGame();
        ItemPicker<String> sizes = main.findViewById(R.id.itemPickerPuzzleSize);
        ItemPicker<String> levels = main.findViewById(R.id.itemPickerLevel);
        // Exactly three sizes in this order, with the first one selected by default.
        assertEquals(List.of("05x05", "06x06", "07x07"), sizes.getItemList().getAll());
        assertEquals("05x05", sizes.getSelection());
        // The level picker lists only the selected size's levels.
        assertEquals(List.of("l1", "l2"), levels.getItemList().getAll());

        sizes.setSelection("07x07");
        levels.setSelection("l2");
        start();
        // Starting records the picked size and level in preferences under the empty base.
        assertEquals("07x07", AppPreferences.getInstance(main).getPuzzleSize(PuzzleUri.ofBase(""), null));
        assertEquals("l2", AppPreferences.getInstance(main).getLevel(PuzzleUri.ofBase("")));
    }

    @Test
    public void newGameShowsUpAndBackReturnsToTheMainMenu() {
        openNewGame();
        // The new-game screen shows the up arrow in the action bar.
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        main.onBackPressed();
        idle();
        assertTrue(main.findViewById(R.id.buttonNewGame).isShown());
    }

    @Test
    public void startOnAFreshInstallOpensTheFirstPuzzle() {
        openNewGame();
        start();
        assertGameOpen(1);
    }

    @Test
    public void startWithThePuzzleInProgressAsksToResumeIt() {
        // Counts the level's puzzles, so the loop below covers all of them whatever their number.
        int count = PuzzleRepository.listChildren(main, LEVEL).size();
        save(1, false);
        // Every puzzle but the first is solved and the first is in progress, so start has no
        // unplayed puzzle and asks about resuming puzzle 1.
        for (int n = 2; n <= count; n++) {
            save(n, true);
        }
        openNewGame();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button accepts the resume, which opens puzzle 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertGameOpen(1);
    }

    @Test
    public void startWithEveryPuzzleSolvedSaysSo() {
        int count = PuzzleRepository.listChildren(main, LEVEL).size();
        // With all puzzles solved, start cannot pick one and shows a message dialog instead.
        for (int n = 1; n <= count; n++) {
            save(n, true);
        }
        openNewGame();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.message_all_puzzles_solved),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Plays the last move of a nearly solved 5x5 game through the UI and follows what happens next. A
 * game is saved with every cell but one entered through a command history, and the timer is set to
 * 3,725,000 ms. The final digit triggers an interstitial, after which the congratulations screen
 * shows the solved time. The screen then replays the saved moves from an empty board: the first
 * move at 500 ms, one every 150 ms after it, and the loop repeats. Close returns to the menu, and
 * the game stays stored as solved.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.commands.SetCellCommand;
import app.commands.ValueListener;
import app.puzzle.Board;
import app.settings.AppPreferences;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Solving a puzzle: the last entry opens the congratulations screen with the time and a replay of
 * the saved moves in a loop; Close returns to the main menu the game was opened from, the game
 * saved as solved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CongratsTest {
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);
    /**
     * Indexed by digit, so KEYS[v] is the keypad button that enters v.
     */
    private static final int[] KEYS = {R.id.keypad_value0, R.id.keypad_value1, R.id.keypad_value2,
            R.id.keypad_value3, R.id.keypad_value4, R.id.keypad_value5};

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        ServicesTest.resetSingletons();
    }

    private static int filled(Board board) {
        // Counts modifiable cells holding a value, which tracks how far the replay has got.
        return (int) board.getModifiableCells().stream().filter(Board.Cell::hasValue).count();
    }

    /**
     * Advances the looper clock by the given time, running every task that falls due in it.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void lastEntryOpensCongratsWithTimeAndReplayAndCloseReturnsToTheMenu() throws Exception {
        // This first activity only supplies a context for preferences and the database; a second
        // activity is built after the save so that its menu sees the game.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppPreferences.getInstance(main).setShowChoosePuzzleStyle(false);
        GameDatabase db = GameDatabase.getInstance(main);
        BelraRaGameState game = db.findGame(URI);
        Board board = game.getOrLoadPuzzleData(main);
        // Copied into an ArrayList because the list from toList cannot be modified, and one cell
        // is removed next.
        List<Board.Cell> solution = new ArrayList<>(game.findSubPuzzle(main).getModifiableCells().stream().toList());
        // The removed cell is left empty in the saved game and is entered through the UI later.
        Board.Cell last = solution.remove(solution.size() - 1);
        ValueListener history = new ValueListener(() -> board);
        for (Board.Cell cell : solution) {
            history.execute(SetCellCommand.withValue(cell.getPosition(), cell.getValue(),
                    SetCellCommand.findEraseCandidates(board, cell.getPosition(), cell.getValue())));
        }
        // 3,725,000 ms is 1 h 2 min 5 s.
        game.withProgress(3_725_000, false, Map.of(0, board.toBytes(), 1, history.save()));
        db.saveGame(game);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(0);
        main.findViewById(R.id.buttonResumeGame).performClick();
        advance(0);
        BelraRaView gameView = main.findViewById(R.id.puzzleView);
        PointF p = gameView.cellCenterToView(last.getPosition(), new PointF());
        long t = SystemClock.uptimeMillis();
        gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        gameView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        main.findViewById(KEYS[last.getValue()]).performClick();
        // Right after the last digit, the congratulations text is not yet shown.
        assertNull(main.findViewById(R.id.textTime));

        // the cell flare, the interstitial, then the congratulations screen in place of the game
        advance(3000);
        // After 3 s the congratulations text is still hidden, because the interstitial is open.
        assertNull(main.findViewById(R.id.textTime));
        AdsJobsTest.click(ShadowDialog.getLatestDialog(), "Close");
        TextView time = main.findViewById(R.id.textTime);
        assertNotNull(time);
        BelraRaGameState solved = GameDatabase.getInstance(main).findGame(URI);
        assertTrue(solved.isSolved());
        // The timer kept running while the game was played, so it is at least the saved value.
        assertTrue(solved.getTimerValue() >= 3_725_000);
        assertEquals("You solved the puzzle in " + timing.TimeFormat.format(solved.getTimerValue()) + ".",
                time.getText().toString());

        // the replay starts from an empty board and puts one saved move a tick, in a loop
        BelraRaView view = main.findViewById(R.id.puzzleView);
        Board replay = view.getPuzzle();
        // The total move count is every modifiable cell: the entries replayed from history plus
        // the final one.
        int moves = solution.size() + 1;
        assertEquals(0, filled(replay));
        // The first move lands at 500 ms, then one move every 150 ms; all n moves are in place at
        // 500 + 150·(n − 1) ms.
        advance(500);
        assertEquals(1, filled(replay));
        advance(150);
        assertEquals(2, filled(replay));
        advance(150L * (moves - 2));
        assertEquals(moves, filled(replay));
        assertTrue(replay.isFull() && replay.isValid());
        // After the pause the board is empty again, and 650 ms (500 + 150) later it holds two
        // moves, as on the first pass.
        advance(5000);
        assertEquals(0, filled(replay));
        advance(650);
        assertEquals(2, filled(replay));
        view.jumpDrawablesToCurrentState();
        Screenshots.capture(main, null, "congrats");

        // Close returns to the menu, with the game still stored as solved.
        main.findViewById(R.id.buttonClose).performClick();
        advance(1000);
        assertNull(main.findViewById(R.id.textTime));
        assertNotNull(main.findViewById(R.id.buttonNewGame));
        assertTrue(GameDatabase.getInstance(main).findGame(URI).isSolved());
    }
}

/*
 * Resumes a saved game from the main menu and plays it through the keypad and taps on the view.
 * The test covers a digit with undo and redo, a pencil candidate and its clear, and a wrong digit
 * marked by check. The board must survive recreation and be saved on destroy. A reopened game
 * restores its undo history, reset asks before clearing, and entering the whole solution saves the
 * game as solved. Every step idles the main looper so that posted work is finished before each
 * assertion.
 */
package calc.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.puzzle.Board;
import app.settings.AppPreferences;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game screen: a saved game in progress is resumed from the main menu and played (digits,
 * undo and redo from the keypad, candidates in pencil mode, erase, check), saved on leaving and reopened
 * with its entries and undo history; reset asks first, then clears; the full solution solves it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        ServicesTest.resetSingletons();
    }

    @Test
    public void playEntersDigitsCandidatesUndoRedoAndSaves() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        // This activity only supplies a context; the controller built after the save is the one
        // that is played and later recreated.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameDatabase db = GameDatabase.getInstance(main);
        BelraRaGameState game = db.findGame(URI);
        Board start = game.getOrLoadPuzzleData(main);
        game.withProgress(1000, false, Map.of(0, start.toBytes()));
        db.saveGame(game);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BelraRaView view = main.findViewById(R.id.puzzleView);
        Keypad keypad = main.findViewById(R.id.keypad);
        Board board = view.getPuzzle();
        tap(view, Position.B2);
        keypad.findViewById(R.id.keypad_value3).performClick();
        assertEquals(3, board.getCell(Position.B2).getValue());
        keypad.findViewById(R.id.keypad_undo).performClick();
        assertFalse(board.getCell(Position.B2).hasValue());
        keypad.findViewById(R.id.keypad_redo).performClick();
        assertEquals(3, board.getCell(Position.B2).getValue());

        // Pencil mode makes the next digit a candidate instead of a value; the second press turns
        // it off again.
        keypad.findViewById(R.id.keypad_pencil).performClick();
        tap(view, Position.C3);
        keypad.findViewById(R.id.keypad_value2).performClick();
        assertFalse(board.getCell(Position.C3).hasValue());
        assertTrue(board.getCell(Position.C3).hasCandidate(2));
        keypad.findViewById(R.id.keypad_pencil).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // C3 is still selected, so clear removes its candidate.
        keypad.findViewById(R.id.keypad_clear).performClick();
        assertFalse(board.getCell(Position.C3).hasCandidate(2));

        // A wrong entry: check marks it against the solution.
        int right = game.findSubPuzzle(main).getCell(Position.A1).getValue();
        tap(view, Position.A1);
        // right % 5 + 1 always gives a digit from 1 to 5 other than right; for example, 3 gives 4
        // and 5 gives 1.
        keypad.findViewById(KEYS[right % 5 + 1]).performClick();
        keypad.findViewById(R.id.keypad_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.getDifferingCells().contains(Position.A1));

        // Recreated (rotation, a changed setting): the game comes back with its entries and keypad.
        byte[] entries = board.toBytes();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();
        board = ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle();
        assertArrayEquals(entries, board.toBytes());
        assertTrue(main.findViewById(R.id.keypad).isShown());

        // Pausing, stopping and destroying the activity saves the game, which then stays in
        // progress with the same bytes.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        BelraRaGameState saved = GameDatabase.getInstance(main).findGame(URI);
        assertArrayEquals(board.toBytes(), saved.getValue(0));
        assertTrue(saved.isInProgress());

        // Reopened: the entries and the undo history are back.
        main = resume();
        board = ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle();
        assertArrayEquals(saved.getValue(0), board.toBytes());
        // The first undo removes the wrong digit at A1, the last move; the second brings back the
        // C3 candidate that the clear removed.
        main.findViewById(R.id.keypad_undo).performClick();
        assertFalse(board.getCell(Position.A1).hasValue());
        main.findViewById(R.id.keypad_undo).performClick();
        assertTrue(board.getCell(Position.C3).hasCandidate(2));

        // Reset asks first, then clears the board.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_reset_puzzle, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening reset only shows a dialog; the board keeps its entries until the positive button
        // is pressed.
        assertTrue(board.hasNonEmptyCells());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(board.hasNonEmptyCells());
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Entering the whole solution solves the puzzle, and the solved game is saved.
        Board solution = GameDatabase.getInstance(main).findGame(URI).findSubPuzzle(main);
        BelraRaView view2 = main.findViewById(R.id.puzzleView);
        for (Board.Cell cell : solution.getModifiableCells()) {
            tap(view2, cell.getPosition());
            // KEYS[v] enters the cell's solution value v in turn for each modifiable cell.
            main.findViewById(KEYS[cell.getValue()]).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isValid());
        assertTrue(GameDatabase.getInstance(main).findGame(URI).isSolved());
    }

    /**
     * Indexed by digit, so KEYS[v] is the keypad button for v; values here run from 1 to 5.
     */
    private static final int[] KEYS = {R.id.keypad_value0, R.id.keypad_value1, R.id.keypad_value2,
            R.id.keypad_value3, R.id.keypad_value4, R.id.keypad_value5};

    /**
     * Builds a new MainActivity, so the menu reads the stored game, and opens it with Resume.
     */
    private static MainActivity resume() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A press and a release at the cell's centre, 50 ms apart, make a tap that selects the cell.
     */
    private static void tap(BelraRaView view, Position cell) {
        PointF p = view.cellCenterToView(cell, new PointF());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}

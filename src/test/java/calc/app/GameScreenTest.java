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

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.puzzle.Board;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game screen: a saved game in progress is resumed from the main menu and played: digits,
 * undo and redo from the keypad, candidates in pencil mode, erase, and the autosave on leaving.
 * In the pom's testExcludes until GamePresenter is in the build (it needs calc.app.Navigator and
 * the screens of the other jobs).
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    @Test
    public void playEntersDigitsCandidatesUndoRedoAndSaves() {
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

        keypad.findViewById(R.id.keypad_pencil).performClick();
        tap(view, Position.C3);
        keypad.findViewById(R.id.keypad_value2).performClick();
        assertFalse(board.getCell(Position.C3).hasValue());
        assertTrue(board.getCell(Position.C3).hasCandidate(2));
        keypad.findViewById(R.id.keypad_pencil).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap(view, Position.C3);
        keypad.findViewById(R.id.keypad_clear).performClick();
        assertFalse(board.getCell(Position.C3).hasCandidate(2));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        BelraRaGameState saved = GameDatabase.getInstance(main).findGame(URI);
        assertArrayEquals(board.toBytes(), saved.getValue(0));
        assertTrue(saved.isInProgress());
    }

    private static void tap(BelraRaView view, Position cell) {
        PointF p = view.cellCenterToView(cell, new PointF());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}

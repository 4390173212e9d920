/*
 * Plays one small puzzle through the same pieces the game screen uses. The game layout is inflated
 * into a plain activity, a keypad is added to it, and the board parsed from PUZZLE is set on the
 * puzzle view. A HybridInputMethod is built over the view, the keypad and a ValueListener history,
 * and it also receives the view's touches. tap selects a cell by dispatching a down and an up at
 * its centre, and the input method's value, pencil and clear calls then edit the selected cell.
 * The history's undo and redo, and a copy restored from its saved form, are checked against the
 * shared board.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.commands.ValueListener;
import app.constraint.PuzzleParser;
import app.input.HybridInputMethod;
import app.puzzle.Board;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.keypad.Keypad;
import com.mimevel.util.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Play on the game layout's board and keypad through the input method and the undo history: digits, candidates, erase,
 * undo and redo, and the history saved and restored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayInputTest {
    /**
     * Parsed by PuzzleParser into the 4x4 board used by the test; the cells tapped below (B2, C3)
     * are on it.
     */
    private static final String PUZZLE = "t=L4;k=1-A1A2 12*A3B3 4/A4B4 5+B1C1 1-B2C2 6*C3C4 7+D1D2 2*D3D4";

    private Board board;
    private BelraRaView view;

    @Test
    public void digitsCandidatesEraseUndoRedo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.LightTheme_Style1);
        // FeedbackSounds is initialised before the layout and input method are built.
        FeedbackSounds.init(activity);
        activity.setContentView(R.layout.game);
        ViewGroup controllerFrame = activity.findViewById(R.id.controllerFrame);
        // The keypad is inflated with the frame as parent for its layout params but not attached,
        // then added explicitly.
        Keypad keypad = (Keypad) activity.getLayoutInflater().inflate(R.layout.keypad, controllerFrame, false);
        controllerFrame.addView(keypad);
        view = activity.findViewById(R.id.puzzleView);
        board = PuzzleParser.parse(PUZZLE);
        view.setPuzzle(board);
        // Idling lets the view take in the puzzle before it is used.
        shadowOf(Looper.getMainLooper()).idle();

        // The history reaches the board through a supplier, the same board object the view shows.
        ValueListener history = new ValueListener(() -> board);
        HybridInputMethod input = new HybridInputMethod.Builder(view, keypad, history).build();
        view.setOnTouchListener(input);
        view.setFlags(4);

        // The tap selects B2, and onValue then writes the value into the selected cell.
        tap(Position.B2);
        input.onValue(3);
        assertEquals(3, board.getCell(Position.B2).getValue());

        // onPencil switches to candidate entry, so the 2 below becomes a candidate of C3 rather
        // than its value.
        input.onPencil();
        tap(Position.C3);
        input.onValue(2);
        assertFalse(board.getCell(Position.C3).hasValue());
        assertTrue(board.getCell(Position.C3).hasCandidate(2));

        // A second onPencil returns to value entry before B2 is cleared.
        input.onPencil();
        tap(Position.B2);
        input.onClear();
        assertFalse(board.getCell(Position.B2).hasValue());

        // The history holds three steps: B2 set to 3, candidate 2 in C3, B2 cleared. Undo reverts
        // the clear and redo repeats it.
        history.undo();
        assertEquals(3, board.getCell(Position.B2).getValue());
        history.redo();
        assertFalse(board.getCell(Position.B2).hasValue());

        // A restored history undoes the same steps on the board it was saved with.
        ValueListener reopened = new ValueListener(() -> board);
        // After the redo the history sits at its end, so the first undo reverts the clear and the
        // second removes C3's candidate.
        reopened.restore(history.save());
        reopened.undo();
        assertEquals(3, board.getCell(Position.B2).getValue());
        reopened.undo();
        assertFalse(board.getCell(Position.C3).hasCandidate(2));
        reopened.redo();
        assertTrue(board.getCell(Position.C3).hasCandidate(2));
    }

    private void tap(Position cell) {
        PointF p = view.cellCenterToView(cell, new PointF());
        // Down and up share the down time t, with the up 50 ms later at the same point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}

/*
 * Drives the hint screen of the app's main activity end to end. Each test writes a board as the
 * saved progress of one fixed 5x5 puzzle with startGame, which resumes that game in a fresh
 * MainActivity. openHint then picks the toolbar's hint item, and waitForHint polls the main looper
 * until the hint text is filled. All tests go through the shared GameDatabase and SoundManager
 * singletons, so every board is saved before its activity starts and results are read back from
 * the same stores. sounds reaches the private SoundPool by reflection, and touch builds raw
 * multi-pointer events for the puzzle view.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.candidates.CandidateOps;
import app.puzzle.Board;
import app.settings.AppPreferences;
import app.sound.SoundManager;

import calc.widget.BelraRaView;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The hint screen: on a game with one cell left, the hint is the single-value step for that cell
 * and apply fills it, the game is saved solved and the congratulations open; on a fresh puzzle
 * apply sounds the button click, the applied hint agrees with the solution and the next hint
 * opens on a move step; a wrong entry or candidate is cleared first; without free hints a
 * rewarded ad opens the hint.
 */
@RunWith(RobolectricTestRunner.class)
public class HintScreenTest {
    /**
     * Version 1 of the first 5x5 level; every test saves its board as this game's progress and
     * reads the solution from it.
     */
    private static final PuzzleUri URI = PuzzleUri.ofVersion("/05x05/l1", 1);

    @Test
    public void lastCellHintNamesTheCellAndApplySolvesTheGameAndOpensCongrats() throws ReflectiveOperationException, InterruptedException {
        // findSubPuzzle yields the board the tests use as the solution: its cell values are the
        // expected answers.
        Board board = GameDatabase.getInstance(RuntimeEnvironment.getApplication()).findGame(URI).findSubPuzzle(RuntimeEnvironment.getApplication());
        int value = board.getCell(Position.C3).getValue();
        // Clearing C3 on the solved board leaves exactly one empty cell, so the hint must be about
        // that cell.
        board.getCell(Position.C3).clearValue();
        MainActivity main = startGame(board);
        String shown = openHint(main);
        // The shown hint text is the failure message; it fails unless the text names both C3 and
        // the solved value.
        assertFalse(shown, !shown.contains("C3") || !shown.contains(String.valueOf(value)));
        // Before apply is pressed, the view's board already reports the solved value in C3 while
        // the hint is showing.
        assertEquals(value, ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle().getCell(Position.C3).getValue());

        // after a pinch that the system cancels, a new one-finger drag reads its own finger
        BelraRaView view = main.findViewById(R.id.puzzleView);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 is packed into the action's index bits, so a second finger goes down at
        // (200, 200) while the first stays at (100, 100).
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
        touch(view, MotionEvent.ACTION_CANCEL, 100, 100, 200, 200);
        // After the cancel, a fresh single pointer with id 0 starts; the move to x = 80 is a 20 px
        // drag of that finger alone.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 80, 100);
        touch(view, MotionEvent.ACTION_UP, 80, 100);

        // Apply must still work after the gesture sequence above.
        main.findViewById(R.id.button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The hint panel is gone once the applied hint is consumed.
        assertNull(main.findViewById(R.id.show_hint_text));
        assertEquals(value, ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle().getCell(Position.C3).getValue());
        // Reads the game back from the database rather than the view, so the check covers what was
        // saved.
        BelraRaGameState saved = GameDatabase.getInstance(main).findGame(URI);
        Board stored = saved.getOrLoadPuzzleData(main);
        // Slot 0 holds the board bytes written by startGame and updated by the apply; decoding
        // them into the puzzle data gives the stored board.
        stored.fromBytes(saved.getValue(0));
        assertEquals(value, stored.getCell(Position.C3).getValue());
        // the applied hint filled the board: solved as a typed last value is, congrats follows
        assertTrue(saved.isSolved());
        // The congrats sound lives in the same SoundPool that sounds reaches by reflection.
        assertTrue(sounds(main).wasResourcePlayed(R.raw.congrats));
        // Advancing the looper by 3 s lets the congratulations screen appear, with its time text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertNotNull(main.findViewById(R.id.textTime));
        main.findViewById(R.id.buttonClose).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // Closing the congratulations returns to the main menu, where a solved game leaves nothing
        // to resume.
        assertFalse(main.findViewById(R.id.buttonResumeGame).isEnabled());
    }

    @Test
    public void freshPuzzleHintAppliedAgreesWithTheSolutionAndUndoesAndAWrongEntryIsClearedFirst() throws ReflectiveOperationException, InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Board solution = GameDatabase.getInstance(context).findGame(URI).findSubPuzzle(context);
        // getOrLoadPuzzleData gives the unfilled puzzle, so this game starts with no entries.
        MainActivity main = startGame(GameDatabase.getInstance(context).findGame(URI).getOrLoadPuzzleData(context));
        assertFalse(openHint(main).isEmpty());
        ShadowSoundPool sounds = sounds(context);
        // Clearing earlier plays makes the next assertion depend only on the apply click.
        sounds.clearPlayed();
        main.findViewById(R.id.button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sounds.wasResourcePlayed(R.raw.board_tap));
        Board applied = ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle();
        boolean changed = false;
        for (Board.Cell cell : applied.getModifiableCells()) {
            int expected = solution.getCell(cell.getPosition()).getValue();
            // A filled cell must hold the solution value; an unfilled cell that has candidates
            // must include it; an empty cell passes.
            assertFalse(cell.getPosition().toString(), cell.hasValue() ? cell.getValue() != expected : cell.hasCandidates() && !cell.hasCandidate(expected));
            // Tracks whether the hint changed any cell, so a hint that applied nothing fails
            // below.
            changed |= cell.hasValue() || cell.hasCandidates();
        }
        assertTrue(changed);
        // the next hint on the applied board opens on a move step, not on a correction
        String next = openHint(main);
        assertTrue(next, next.startsWith("Step 1 of"));
        main.findViewById(R.id.button_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        applied = ((BelraRaView) main.findViewById(R.id.puzzleView)).getPuzzle();
        // A snapshot of the board after the second apply; undo then changes the same board object
        // in place, so its bytes must differ from the snapshot.
        byte[] afterApply = applied.toBytes();
        main.findViewById(R.id.keypad_undo).performClick();
        assertFalse(Arrays.equals(afterApply, applied.toBytes()));

        Board wrong = GameDatabase.getInstance(context).findGame(URI).getOrLoadPuzzleData(context);
        // v % 5 + 1 turns every value 1..5 into a different one (1 to 2, 4 to 5, 5 to 1), so B2
        // always holds a wrong digit.
        wrong.getCell(Position.B2).setValue(solution.getCell(Position.B2).getValue() % 5 + 1);
        String shown = openHint(startGame(wrong));
        assertTrue(shown, shown.contains(context.getString(R.string.hint_incorrect_values_title)));
        Board wrongCandidate = GameDatabase.getInstance(context).findGame(URI).getOrLoadPuzzleData(context);
        // The same shift as above makes B2's only candidate a wrong value rather than a wrong
        // entry.
        wrongCandidate.getCell(Position.B2).setCandidates(CandidateOps.singleton(solution.getCell(Position.B2).getValue() % 5 + 1));
        shown = openHint(startGame(wrongCandidate));
        assertTrue(shown, shown.contains(context.getString(R.string.hint_incorrect_candidates_title)) && shown.contains("B2"));
    }

    @Test
    public void withoutFreeHintsTheAdWithoutRewardOffersAnotherAndWithARewardOpensTheHint() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Zero free hints and a last periodic award of now; the test then expects the hint to be
        // reached only through an ad.
        context.getSharedPreferences("Rewards", Context.MODE_PRIVATE).edit()
                .putInt("FreeHints", 0).putLong("PeriodicFreeHintLastAwarded", System.currentTimeMillis()).apply();
        // a board of its own: a hint cached (statically) for the same board opens without an ad
        Board board = GameDatabase.getInstance(context).findGame(URI).getOrLoadPuzzleData(context);
        // Entering A1's solved value makes this board's bytes differ from the untouched puzzle
        // saved by the other tests.
        board.getCell(Position.A1).setValue(GameDatabase.getInstance(context).findGame(URI).findSubPuzzle(context).getCell(Position.A1).getValue());
        MainActivity main = startGame(board);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_toolbar_show_hint, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog is an ad closed without a reward; the assertions below expect a second
        // offer to follow.
        AdsJobsTest.click(ShadowDialog.getLatestDialog(), "Close");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting the offer opens another ad dialog on the next looper pass.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        // Claiming the reward and then closing the ad should open the hint, which waitForHint
        // waits for.
        AdsJobsTest.click(ad, "Get reward");
        AdsJobsTest.click(ad, "Close");
        assertFalse(waitForHint(main).isEmpty());
    }

    /** The sound pool the app's click and game sounds play through. */
    private static ShadowSoundPool sounds(Context context) throws ReflectiveOperationException {
        // soundPool is a private field of SoundManager, read by reflection from the app's
        // SoundManager instance.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundManager.getInstance(context)));
    }

    /** One event with a pointer (ids 0, 1, ...) at each x, y pair. */
    private static void touch(BelraRaView view, int action, float... xy) {
        // Each x, y pair becomes one pointer; with four numbers there are two pointers with ids 0
        // and 1, and an odd trailing number is dropped.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and the remaining arguments are plain defaults, apart from x
        // and y precision of 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static MainActivity startGame(Board board) {
        // Turns off the puzzle-style prompt, so the resume click goes straight to the game.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowChoosePuzzleStyle(false);
        GameDatabase db = GameDatabase.getInstance(RuntimeEnvironment.getApplication());
        BelraRaGameState game = db.findGame(URI);
        game.getOrLoadPuzzleData(RuntimeEnvironment.getApplication());
        // Attaches the board's bytes as unsolved progress in slot 0 with a timer value of 1000,
        // then saves the game so the activity finds it.
        game.withProgress(1000, false, Map.of(0, board.toBytes()));
        db.saveGame(game);
        MainActivity main = AdsJobsTest.start().get();
        // Resuming opens the saved game for URI; idling the looper lets the game screen finish
        // opening before any hint is requested.
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String openHint(MainActivity main) throws InterruptedException {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_toolbar_show_hint, 0);
        return waitForHint(main);
    }

    static String waitForHint(MainActivity main) throws InterruptedException {
        TextView text = null;
        // Up to 100 rounds of 50 ms, about 5 s in all; it stops as soon as the hint text view
        // exists and is not empty.
        for (int i = 0; i < 100 && (text == null || text.getText().length() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            text = main.findViewById(R.id.show_hint_text);
        }
        // After the rounds run out, a missing view fails here; an empty text is returned as the
        // empty string.
        assertNotNull(text);
        return text.getText().toString();
    }
}

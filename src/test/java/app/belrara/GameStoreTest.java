/*
 * Checks the game store round trip on the first shipped 5x5 puzzle. The game is looked up by its
 * versioned URI and one correct digit is entered through a history object. The board bytes and
 * history bytes are saved under keys 0 and 1 together with a timer value. The in-progress query
 * then finds the game, and the restored board and history reproduce the entry and can undo it.
 * Reset and save return the game to not started.
 */
package app.belrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.commands.SetCellCommand;
import app.commands.ValueListener;
import app.puzzle.Board;

import calc.app.ServicesTest;

import com.mimevel.util.Position;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A shipped puzzle is opened, played, saved and reopened with its entries and undo history.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStoreTest {
    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        // Clears held singletons by reflection, so nothing an earlier test saved is seen here.
        ServicesTest.resetSingletons();
    }

    @Test
    public void savedGameReopensWithEntriesAndHistory() {
        Context context = RuntimeEnvironment.getApplication();
        GameDatabase db = GameDatabase.getInstance(context);
        PuzzleUri uri = PuzzleUri.ofVersion("/05x05/l1", 1);

        BelraRaGameState game = db.findGame(uri);
        assertTrue(game.isNotStarted());
        Board board = game.getOrLoadPuzzleData(context);
        // The solution board must be full and valid, because the digit entered below is taken from
        // it and must be a correct entry.
        Board solution = game.findSubPuzzle(context);
        assertEquals(5, board.getWidth());
        assertTrue(solution.isFull() && solution.isValid());

        int value = solution.getCell(Position.A1).getValue();
        ValueListener history = new ValueListener(() -> board);
        // The candidates the value would erase are computed from the board before the value is
        // placed, and are handed to the command together with it.
        history.execute(SetCellCommand.withValue(Position.A1, value,
                SetCellCommand.findEraseCandidates(board, Position.A1, value)));
        // Key 0 holds the board entries and key 1 the serialized history; the timer value 1234 is
        // checked again after reopening.
        game.withProgress(1234, false, Map.of(0, board.toBytes(), 1, history.save()));
        db.saveGame(game);
        // Saving with progress makes this the one unsolved game, so the count is 1.
        assertEquals(1, db.countUnsolved());

        // With exactly one game in progress, filtering on IN_PROGRESS and sorting by date yields
        // that game first.
        BelraRaGameState reopened = db.newUnfilteredQuery()
                .filterReset(PuzzleFilter.IN_PROGRESS).sortBy(PuzzleSortOrder.DATE).first();
        assertEquals(uri, reopened.getUri());
        assertEquals(BelraRaGameState.PuzzleStatus.IN_PROGRESS, reopened.getStatus());
        assertEquals(1234, reopened.getTimerValue());
        Board restored = reopened.getOrLoadPuzzleData(context);
        // The saved entries are applied with fromBytes on top of the loaded puzzle before A1 is
        // checked.
        restored.fromBytes(reopened.getValue(0));
        assertEquals(value, restored.getCell(Position.A1).getValue());
        ValueListener restoredHistory = new ValueListener(() -> restored);
        // The history is bound to the restored board, so undoing its one saved move empties A1 on
        // that board.
        restoredHistory.restore(reopened.getValue(1));
        restoredHistory.undo();
        assertFalse(restored.getCell(Position.A1).hasValue());

        // After reset and save, the unsolved count drops back to 0 and a fresh lookup sees a
        // not-started game.
        reopened.reset();
        db.saveGame(reopened);
        assertEquals(0, db.countUnsolved());
        assertTrue(db.findGame(uri).isNotStarted());
    }
}

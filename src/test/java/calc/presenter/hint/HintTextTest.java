/*
 * Tests of the text that hints give for moves found by solving strategies on small parsed boards.
 * details hands a hint the board before and after its move, collects its description and detail
 * lines, and strips HTML tags so the asserts compare plain text. Each test takes the first move a
 * strategy finds and checks the cells, values and units the text names. Robolectric supplies the
 * application context the hints and HintMessages read their strings from.
 */
package calc.presenter.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.constraint.PuzzleParser;
import app.puzzle.Board;
import app.puzzle.RuleCategories;

import com.mimevel.util.Position;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import strategy.CompleteUnitStrategy;
import strategy.HiddenSingleStrategy;
import strategy.IntersectionSubsetStrategy;
import strategy.Move;

@RunWith(RobolectricTestRunner.class)
public class HintTextTest {

    /**
     * The context and both boards are set before reset and before any text is asked for; the
     * after-board is the result of applying the move to new Board(board).
     */
    private static List<String> details(BaseHint hint, Board board, Move move) {
        hint.setContext(RuntimeEnvironment.getApplication());
        hint.setPuzzles(board, move.apply(new Board(board)));
        hint.reset();

        HintMessages details = new HintMessages(RuntimeEnvironment.getApplication());
        hint.addDescription(details);
        hint.addDetails(details);
        List<String> lines = new ArrayList<>();
        // The pattern removes each tag, so "<b>B1</b> must hold 2." becomes "B1 must hold 2."
        details.forEach(line -> lines.add(line.replaceAll("<[^>]*>", "")));
        return lines;
    }

    @Test
    public void intersectionSubsetHintListsTheCagePartitionAndTheCellThatTakesTheRest() {
        // A1 and A2 hold 1 and 4 in row A, so the 7+ cage's partition {1,2,4} leaves 2 for B1
        Board board = PuzzleParser.parse("t=L4;k=7+A1A2B1 0?A3A4 0?B2B3B4 0?C1D1 0?C2D2 0?C3D3 0?C4D4;s=[14][14]"
                + ".".repeat(14));
        // Takes the first move findAll returns, so the test depends on that order.
        Move move = new IntersectionSubsetStrategy(4).findAll(board).iterator().next();
        List<String> lines = details(new IntersectionSubsetHint((IntersectionSubsetStrategy.IntersectionSubsetMove) move), board, move);
        assertTrue(lines.toString(), lines.contains("cage A17+ with 1 and 4 leaves partition {124}."));
        assertTrue(lines.toString(), lines.contains("B1 must hold 2."));
    }

    @Test
    public void completeUnitHintNamesEachCellOnce() {
        Board board = PuzzleParser.parse("t=L6;k=0?A1B1 0?A2B2 0?A3B3 0?A4B4 0?A5B5 0?A6B6;s=[23][1][14][2].."
                + ".".repeat(30));
        // A1-A4 split into the pairs {A1,A4} and {A2,A3}; the overlapping {A2,A4} is not a third
        Move move = new CompleteUnitStrategy(2).findAll(board).iterator().next();
        List<String> lines = details(new CompleteUnitHint((CompleteUnitStrategy.CompleteUnitMove) move), board, move);
        assertTrue(lines.toString(), lines.contains("A5 and A6 take the remaining pair 5 and 6."));
        // A4 may appear in only one line, since each cell is named once.
        assertEquals(lines.toString(), 1, lines.stream().filter(line -> line.contains("A4")).count());
    }

    @Test
    public void hiddenSingleHintNamesItsRowCellAndValue() {
        Board board = PuzzleParser.parse("t=L4;k=0?A1B1 0?A2B2 0?A3B3 0?A4B4 0?C1D1 0?C2D2 0?C3D3 0?C4D4;s="
                + "[1234][1234][1234][1234]" + "[12][12][34][124]" + "[1234]".repeat(8));
        // The strategy searches all units and is given no rule categories.
        HiddenSingleStrategy.HiddenSingleMove move = (HiddenSingleStrategy.HiddenSingleMove)
                new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_UNITS, RuleCategories.NONE)
                        .findAll(board).iterator().next();

        HiddenSingleHint hint = new HiddenSingleHint(move);
        List<String> lines = details(hint, board, move);
        assertEquals("Hidden single", hint.getTitle());
        // The last line holds the conclusion, which must name the row, the cell and the value.
        String last = lines.get(lines.size() - 1);
        assertTrue(last, last.contains("row B") && last.contains("B3") && last.contains("3"));
        // conjoinText puts commas between the names and "and" before the last one.
        assertEquals("A1, A2 and A3", hint.conjoinText(List.of("A1", "A2", "A3")));
    }
}

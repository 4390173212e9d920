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

import strategy.HiddenSingleStrategy;

@RunWith(RobolectricTestRunner.class)
public class HintTextTest {

    @Test
    public void hiddenSingleHintNamesItsRowCellAndValue() {
        Board board = PuzzleParser.parse("t=L4;k=0?A1B1 0?A2B2 0?A3B3 0?A4B4 0?C1D1 0?C2D2 0?C3D3 0?C4D4;s="
                + "[1234][1234][1234][1234]" + "[12][12][34][124]" + "[1234]".repeat(8));
        HiddenSingleStrategy.HiddenSingleMove move = (HiddenSingleStrategy.HiddenSingleMove)
                new HiddenSingleStrategy(HiddenSingleStrategy.UnitScope.ALL_UNITS, RuleCategories.NONE)
                        .findAll(board).iterator().next();

        HiddenSingleHint hint = new HiddenSingleHint(move);
        hint.setContext(RuntimeEnvironment.getApplication());
        hint.setPuzzles(board, move.apply(new Board(board)));
        hint.reset();

        HintMessages details = new HintMessages(RuntimeEnvironment.getApplication());
        hint.addDescription(details);
        hint.addDetails(details);
        List<String> lines = new ArrayList<>();
        details.forEach(lines::add);
        assertEquals("Hidden single", hint.getTitle());
        String last = lines.get(lines.size() - 1).replaceAll("<[^>]*>", "");
        assertTrue(last, last.contains("row B") && last.contains("B3") && last.contains("3"));
        assertEquals("A1, A2 and A3", hint.conjoinText(List.of("A1", "A2", "A3")));
    }
}

/*
 * Explains a hidden single in an area. reset feeds each open cell of the unit that could still
 * take the value into a CandidateEliminator. highlightUnits then highlights the unit and marks a
 * value at each position the eliminator collects, so reset must run before attachView because
 * cellFinder is created there.
 */
package calc.presenter.hint;

import app.puzzle.Board;
import app.puzzle.RuleCategories;

import app.candidates.CandidateSet;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.HiddenSingleAreaStrategy.HiddenSingleAreaMove;

class HiddenSingleAreaHint extends RestrictionBaseHint<HiddenSingleAreaMove> {

    private CandidateEliminator cellFinder;

    public HiddenSingleAreaHint(HiddenSingleAreaMove model) {
        super(model);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_hidden_single_area_title);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_hidden_single_area_description);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
        cellFinder.collectCells(position -> {
            markSingleValue(position);
        });
    }

    @Override
    public void reset() {
        super.reset();
        cellFinder = new CandidateEliminator(puzzle, RuleCategories.BASIC);
        int value = model.getValue();
        for (Position p : model.getUnit()) {
            Board.Cell cell = puzzle.getCell(p);
            if (cell.hasValue()) {
                continue;
            }

            CandidateSet candidates = cell.getCandidateSet();
            // Skips cells whose candidates are known and exclude the value; a cell with an empty
            // candidate set is still processed.
            if (!candidates.isEmpty() && !candidates.contains(value)) {
                continue;
            }

            cellFinder.process(p, value);
        }
    }

    private void markSingleValue(Position position) {
        // Marks whatever value the cell at that position currently holds.
        markValue(position, puzzle.getCell(position).getValue());
    }
}

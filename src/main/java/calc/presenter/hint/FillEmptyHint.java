/*
 * Hint for a move that fills candidates into empty cells. For each filled position, reset runs a
 * CandidateEliminator over the digits that CandidateOps.intersect returns for the puzzle's digits
 * and the move's filled set for that cell. The rest of the hint reads the eliminator, so reset
 * must run before highlighting or describing. The title is the advanced one when any source came
 * from extras, conflicts or restrictions.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateOps;

import strategy.FillEmptyMove;

class FillEmptyHint extends BaseCandidateHint<FillEmptyMove> {

    private CandidateEliminator eliminator;

    public FillEmptyHint(FillEmptyMove model) {
        super(model);
    }

    private void highlightCell(Position cell) {
        Board.Cell targetCell = puzzle.getCell(cell);
        markValue(cell, targetCell.getValue());
    }

    @Override
    void highlightUnits() {
        // Filled positions are highlighted before the source cells' values are marked.
        highlightPositions(model.getFilledPositions());
        eliminator.collectCells(this::highlightCell);
    }

    @Override
    public void reset() {
        super.reset();
        eliminator = new CandidateEliminator(puzzle, model.getEliminations());
        for (Position cell : model.getFilledPositions()) {
            // Each digit from the intersect call is processed as a value whose sources are sought
            // for this cell.
            for (int toRemove : CandidateOps.intersect(puzzle.getAllDigits(), model.getFilled(cell))) {
                eliminator.process(cell, toRemove);
            }
        }
    }

    @Override
    public void addDescription(HintMessages builder) {
        // The general sentence always comes first, then one sentence per rule group that found a
        // source.
        builder.addText(R.string.hint_fill_empty_description);
        if (eliminator.hasBasic()) {
            builder.addText(R.string.hint_fill_empty_description_basic);
        }
        if (eliminator.hasExtras()) {
            builder.addText(R.string.hint_fill_empty_description_extra);
        }
        if (eliminator.hasConflicts()) {
            builder.addText(R.string.hint_fill_empty_description_conflicts);
        }
        if (eliminator.hasRestrictions()) {
            builder.addText(R.string.hint_fill_empty_description_restrictions);
        }
    }

    @Override
    public String getTitle() {
        if (eliminator.hasExtras() || eliminator.hasConflicts() || eliminator.hasRestrictions()) {
            return getString(R.string.hint_fill_empty_title_advanced);
        } else {
            return getString(R.string.hint_fill_empty_title_basic);
        }
    }
}

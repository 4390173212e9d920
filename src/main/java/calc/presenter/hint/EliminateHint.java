/*
 * Hint for a move that removes candidates from cells. reset builds a CandidateEliminator from the
 * move's enabled rule groups and feeds it every eliminated cell with each of its candidates.
 * highlightUnits, addDescription and getTitle then read the eliminator, so reset must run first.
 * The title is the advanced one when any source came from extras, conflicts or restrictions.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.EliminateCandidatesMove;

class EliminateHint extends BaseCandidateHint<EliminateCandidatesMove> {

    private CandidateEliminator eliminator;

    public EliminateHint(EliminateCandidatesMove model) {
        super(model);
    }

    /**
     * Marks the value held by a source cell, the placed digit that rules the candidate out.
     */
    private void highlightCell(Position cell) {
        Board.Cell targetCell = puzzle.getCell(cell);
        markValue(cell, targetCell.getValue());
    }

    @Override
    void highlightUnits() {
        // collectCells prunes the eliminator's lists, after which further process calls would
        // throw.
        eliminator.collectCells(this::highlightCell);
        highlightPositions(model.getEliminated());
    }

    @Override
    public void reset() {
        super.reset();
        eliminator = new CandidateEliminator(puzzle, model.getEliminations());
        for (Position cell : model.getEliminated()) {
            for (int toRemove : model.candidatesOf(cell)) {
                eliminator.process(cell, toRemove);
            }
        }
    }

    @Override
    public void addDescription(HintMessages builder) {
        // One sentence per rule group that found a source, in the same order the eliminator tries
        // the groups.
        if (eliminator.hasBasic()) {
            builder.addText(R.string.hint_eliminate_description_basic);
        }
        if (eliminator.hasExtras()) {
            builder.addText(R.string.hint_eliminate_description_extra);
        }
        if (eliminator.hasConflicts()) {
            builder.addText(R.string.hint_eliminate_description_conflicts);
        }
        if (eliminator.hasRestrictions()) {
            builder.addText(R.string.hint_eliminate_description_restrictions);
        }
    }

    @Override
    public String getTitle() {
        if (eliminator.hasExtras() || eliminator.hasConflicts() || eliminator.hasRestrictions()) {
            return getString(R.string.hint_eliminate_title_advanced);
        } else {
            return getString(R.string.hint_eliminate_title_basic);
        }
    }
}

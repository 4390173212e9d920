/*
 * Builds the hint for a move that places a value in a unit. reset() builds a CandidateEliminator
 * from puzzle and the move's eliminations. It then feeds it each unsolved cell of the unit whose
 * candidate set is empty or contains the value. highlightUnits() marks the cells the eliminator
 * collects, so it depends on reset() having run first. addDetails() explains partitions only for
 * units that are not sum regions, then names the position of the value.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Board.Cell;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.HiddenSingleStrategy.HiddenSingleMove;

class HiddenSingleHint extends RestrictionBaseHint<HiddenSingleMove> {

    private CandidateEliminator finder;

    public HiddenSingleHint(HiddenSingleMove model) {
        super(model);
    }

    private void markCell(Position pos) {
        // Marks each collected cell with its own placed value, not with the move's value.
        int value = puzzle.getCell(pos).getValue();
        markValue(pos, value);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
        finder.collectCells(this::markCell);
    }

    @Override
    public void reset() {
        super.reset();

        finder = new CandidateEliminator(puzzle, model.getEliminations());

        int value = model.getValue();
        for (Position pos : model.getUnit()) {
            Cell cell = puzzle.getCell(pos);
            if (!cell.hasValue()) {
                CandidateSet cands = cell.getCandidateSet();
                // An empty candidate set is treated like one that contains the value, so cells
                // with no candidates listed are still processed.
                if (cands.isEmpty() || cands.contains(value)) {
                    finder.process(pos, value);
                }
            }
        }
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage unit = model.getUnit();
        int value = model.getValue();
        // Sum regions skip the partition lines; every unit gets the final position line.
        if (!puzzle.isSumRegion(unit)) {
            addAffectedUnit(details, unit);
            addPossiblePartitions(details, unit);
            // The count of available partitions is the plural quantity for the line about the
            // value.
            details.addQuantityFormatted(puzzle.getAvailable(unit).size(),
                    R.plurals.hint_hidden_single_detail_combinations, boldNumber(value));
        }
        details.addFormatted(R.string.hint_hidden_single_detail_position,
                positionHtml(model.getPosition()), unitNameHtml(unit), boldNumber(value));
    }

    @Override
    public void addDescription(HintMessages details) {
        // The wording depends on whether the unit is one of the puzzle's cages.
        details.addText(puzzle.getCages().contains(model.getUnit()) ?
                R.string.hint_hidden_single_description_cage :
                R.string.hint_hidden_single_description_region);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_hidden_single_title);
    }
}

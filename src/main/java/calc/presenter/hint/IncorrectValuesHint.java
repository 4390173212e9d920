/*
 * Reports wrong player values and the candidates they affect, reading the sets that
 * AbstractIncorrectValuesHint.reset fills.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;

@SuppressLint(value = {"NewApi"})
class IncorrectValuesHint extends AbstractIncorrectValuesHint {
    public IncorrectValuesHint(Board puzzle, Board solvedPuzzle) {
        super(puzzle, solvedPuzzle);
    }

    @Override
    public void addDetails(HintMessages builder) {
        // The details assume at least one wrong value, so an empty set is a state error.
        if (incorrectCells.isEmpty()) {
            throw new IllegalStateException();
        }
        builder.addQuantityFormatted(incorrectCells.size(), R.plurals.hint_incorrect_values_detail, positionsText(incorrectCells));

        // The affected-candidates sentence is left out when no candidates need clearing.
        if (!affectedCells.isEmpty()) {
            builder.addQuantityFormatted(affectedCells.size(), R.plurals.hint_incorrect_values_affected_candidates_detail, positionsText(affectedCells));
        }
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addText(R.string.hint_incorrect_values_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_incorrect_values_title);
    }
}

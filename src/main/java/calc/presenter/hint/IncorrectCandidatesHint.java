/*
 * Reports cells whose candidates are wrong when compared with the solution. It uses affectedCells
 * from the base class. addDetails throws IllegalStateException when that set is empty; otherwise
 * it names the cells, with a plural chosen by their count. The description adds two fixed
 * sentences.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;

@SuppressLint("NewApi")
class IncorrectCandidatesHint extends AbstractIncorrectValuesHint {

    public IncorrectCandidatesHint(Board puzzle, Board solution) {
        super(puzzle, solution);
    }

    @Override
    public void addDetails(HintMessages details) {
        if (affectedCells.isEmpty()) {
            throw new IllegalStateException();
        }

        details.addQuantityFormatted(
                affectedCells.size(),
                R.plurals.hint_incorrect_candidates_detail,
                positionsText(affectedCells)
        );
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_incorrect_candidates_description_1);
        details.addText(R.string.hint_incorrect_candidates_description_2);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_incorrect_candidates_title);
    }
}

/*
 * Reports regions whose partitions are wrong when compared with the solution. It uses
 * incorrectRegions from the base class, throws IllegalStateException from addDetails when there
 * are none, and otherwise names them with a plural chosen by their count.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;

@SuppressLint("NewApi")
class IncorrectPartitionsHint extends AbstractIncorrectValuesHint {

    public IncorrectPartitionsHint(Board puzzle, Board solution) {
        super(puzzle, solution);
    }

    @Override
    public void addDetails(HintMessages details) {
        if (incorrectRegions.isEmpty()) {
            throw new IllegalStateException();
        }

        details.addQuantityFormatted(
                incorrectRegions.size(),
                R.plurals.hint_incorrect_partitions_detail,
                unitsText(incorrectRegions)
        );
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_incorrect_partitions_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_incorrect_partitions_title);
    }

}

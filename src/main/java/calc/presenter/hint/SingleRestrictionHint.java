/*
 * Hint for a value-setting move tied to one neighbour. It highlights the source and the neighbour
 * one step in the move's direction and marks the neighbour's value. The details name the neighbour
 * with that value and the source with the move's value.
 */
package calc.presenter.hint;

import app.puzzle.Board;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.RestrictionSingleStrategy;

@SuppressLint({"NewApi"})
class SingleRestrictionHint extends RestrictionBaseHint<RestrictionSingleStrategy.RestrictionSingleMove> {

    public SingleRestrictionHint(RestrictionSingleStrategy.RestrictionSingleMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        Position source = model.getPosition();
        Position neighbour = source.step(model.getDirection());

        highlightPositions(ObjectPairSetUtils.pairSetOf(source, neighbour));
        // The neighbour's value is read from puzzle when the hint is shown; addDetails reads it
        // again rather than storing it.
        int neighbourValue = puzzle.getCell(neighbour).getValue();
        markValue(neighbour, neighbourValue);
    }


    @Override
    public void addDetails(HintMessages builder) {
        Position source = model.getPosition();
        Position neighbour = source.step(model.getDirection());
        Board.Cell neighbourCell = puzzle.getCell(neighbour);

        int neighbourValue = neighbourCell.getValue();
        // Arguments run neighbour position, neighbour value, source position, then the value being
        // set.
        builder.addFormatted(R.string.hint_restriction_single_detail, positionHtml(neighbour),
                boldNumber(neighbourValue), positionHtml(source), boldNumber(model.getValue()));
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addText(R.string.hint_restriction_single_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_restriction_single_title);
    }
}

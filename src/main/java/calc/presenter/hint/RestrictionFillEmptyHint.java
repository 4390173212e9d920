/*
 * Explains a move driven by the dot restriction between the move's cell and its neighbour in the
 * move's direction. The hint highlights those two cells. It picks the detail text from the
 * restriction on that edge: double, consecutive and apart each have their own string. NONE or any
 * other value throws IllegalStateException.
 */
package calc.presenter.hint;

import app.puzzle.KropkiType;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.RestrictionFillEmptyStrategy.RestrictionFillEmptyMove;

@SuppressLint("NewApi")
class RestrictionFillEmptyHint extends ModelHint<RestrictionFillEmptyMove> {

    public RestrictionFillEmptyHint(RestrictionFillEmptyMove move) {
        super(move);
    }

    @Override
    void highlightUnits() {
        Position position = model.getPosition();
        // The neighbour is reached by stepping one cell in the move's direction.
        highlightPositions(SetOfTwo.of(position, position.step(model.getDirection())));
    }

    @Override
    public void addDetails(HintMessages details) {
        Position position = model.getPosition();
        details.addFormatted(
                restrictionStringRes(),
                positionHtml(position),
                positionHtml(position.step(model.getDirection()))
        );

        super.addDetails(details);
    }

    private int restrictionStringRes() {
        // The restriction is read from the move cell's side that faces the neighbour.
        KropkiType restriction = puzzle.getCell(model.getPosition()).getRestriction(model.getDirection());

        switch (restriction) {
            // An edge without a restriction cannot explain this move, so it throws.
            case NONE:
                throw new IllegalStateException();
            case KROPKI_DOUBLE:
                return R.string.hint_restriction_fill_empty_detail_double;
            case KROPKI_CONSECUTIVE:
                return R.string.hint_restriction_fill_empty_detail_consecutive;
            case KROPKI_APART:
                return R.string.hint_restriction_fill_empty_detail_apart;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_restriction_fill_empty_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_restriction_fill_empty_title);
    }
}

/*
 * Hint for an impossible-doubles move. It highlights the move's positions. In the details it lists
 * the board digits kept by KROPKI_DOUBLE.closure, together with the largest and smallest digit,
 * then appends the base details.
 */
package calc.presenter.hint;

import app.puzzle.KropkiType;

import com.mimevel.calcudoku.R;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import strategy.ImpossibleDoublesStrategy;

class ImpossibleDoublesHint extends ModelHintBaseAlt<ImpossibleDoublesStrategy.ImpossibleDoublesMove> {

    public ImpossibleDoublesHint(ImpossibleDoublesStrategy.ImpossibleDoublesMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        highlightPositions(model.getPositions());
    }

    @Override
    public void addDetails(HintMessages builder) {
        CandidateSet allValues = puzzle.getAllDigits();
        // The intersect keeps only digits that exist on this board; their count chooses the plural
        // form.
        CandidateSet possibleValues = CandidateOps.intersect(allValues,
                KropkiType.KROPKI_DOUBLE.closure(allValues));
        builder.addQuantityFormatted(
                possibleValues.size(), R.plurals.hint_impossible_doubles_details,
                candidatesText(possibleValues),
                boldNumber(allValues.max()),
                boldNumber(allValues.min()));
        // The hint's own sentence comes before the base details.
        super.addDetails(builder);
    }

    @Override
    public void addDescription(HintMessages builder) {
        builder.addText(R.string.hint_impossible_doubles_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_impossible_doubles_title);
    }
}

/*
 * Explains an intersection move. reset gathers the positions in the first unit whose cells still
 * hold the candidate, and both the detail text and the marks use that set, so reset must run
 * first. The title distinguishes pointing from claiming, and highlightUnits highlights both units
 * and marks the candidate value at each gathered position.
 */
package calc.presenter.hint;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.util.Set;
import java.util.stream.Collectors;

import app.puzzle.Cage;

import strategy.IntersectionStrategy.IntersectionMove;

@SuppressLint("NewApi")
class IntersectionHint extends ModelHintBase<IntersectionMove> {

    /**
     * Positions of unit1 that held the candidate when reset last ran; positionsText throws if this
     * set is empty.
     */
    private Set<Position> intersectionCandidates;

    public IntersectionHint(IntersectionMove model) {
        super(model);
    }

    @Override
    public String getTitle() {
        return getString(model.isPointing() ?
            R.string.hint_intersection_title_pointing :
            R.string.hint_intersection_title_claiming);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_intersection_description);
    }

    @Override
    public void addDetails(HintMessages out) {
        Cage major = model.getUnit1();
        Cage minor = model.getUnit2();

        // The partition lines are added only when the major unit is not a sum region.
        if (!puzzle.isSumRegion(major)) {
            addAffectedUnit(out, major);
            addPossiblePartitions(out, major);
        }

        out.addFormatted(R.string.hint_intersection_detail_1, boldNumber(model.getCandidate()), unitNameHtml(major), positionsDisjointText(intersectionCandidates));
        out.addFormatted(R.string.hint_intersection_detail_2, positionsText(intersectionCandidates), unitNameHtml(minor));
        // The extra detail line appears only when the minor unit is not flagged unique.
        if (!minor.unique) {
            out.addFormatted(R.string.hint_intersection_detail_3, unitNameHtml(minor), boldNumber(model.getCandidate()));
        }
        out.addFormatted(R.string.hint_intersection_detail_4, unitNameHtml(minor), boldNumber(model.getCandidate()));
        super.addDetails(out);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit1());
        highlightUnit(model.getUnit2());

        int value = model.getCandidate();
        intersectionCandidates.forEach(p -> {
            markCandidate(value, p);
        });
    }

    @Override
    public void reset() {
        super.reset();
        int value = model.getCandidate();
        intersectionCandidates = model.getUnit1().stream()
            .filter(p -> hasCandidateAt(value, p))
            .collect(Collectors.toSet());
    }

    private boolean hasCandidateAt(int value, Position p) {
        return puzzle.getCell(p).hasCandidate(value);
    }

    private void markCandidate(int value, Position p) {
        markValue(p, value);
    }
}

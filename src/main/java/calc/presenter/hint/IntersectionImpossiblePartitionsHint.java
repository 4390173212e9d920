/*
 * Hint for a move that removes partitions of a unit because of values in a containing region.
 * highlightUnits outlines the unit and marks the affected values in container cells outside it.
 * addDetails states those values, as a value list when the move is exclusive and otherwise as a
 * named tuple. It then states the elimination, the base details and the remaining partitions,
 * ending with a fixed note.
 */
package calc.presenter.hint;

import app.puzzle.Cage;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.IntersectionImpossiblePartitionsStrategy;

class IntersectionImpossiblePartitionsHint extends RemainingPartitionsHint<IntersectionImpossiblePartitionsStrategy.IntersectionImpossiblePartitionsMove> {

    public IntersectionImpossiblePartitionsHint(IntersectionImpossiblePartitionsStrategy.IntersectionImpossiblePartitionsMove model) {
        super(model);
    }

    @Override
    void highlightUnits() {
        Cage unit = model.getUnit();
        CandidateSet affectedValues = model.getValues();
        highlightUnit(unit);
        // Cells inside the unit are skipped, so candidate marks go only to container cells outside
        // it.
        for (Position position : model.getContainer()) {
            if (unit.contains(position)) {
                continue;
            }
            markCandidates(position, affectedValues);
        }
    }

    @Override
    public void addDetails(HintMessages builder) {
        CandidateSet affectedValues = model.getValues();
        // The count of affected values picks the plural form or the tuple name. Example: three
        // values on a non-exclusive move use tupleName(3).
        if (model.isExclusive()) {
            builder.addQuantityFormatted(
                    affectedValues.size(), R.plurals.hint_intersection_impossible_partitions_details_values,
                    candidatesText(affectedValues),
                    unitNameHtml(model.getContainer()));
        } else {
            builder.addFormatted(
                    R.string.hint_intersection_impossible_partitions_details_tuple,
                    tupleName(affectedValues.size()),
                    candidatesText(affectedValues),
                    unitNameHtml(model.getContainer()));
        }

        builder.addQuantityFormatted(
                affectedValues.size(), R.plurals.hint_intersection_impossible_partitions_details_eliminate,
                unitNameHtml(model.getUnit()));

        // Base details come before describeRemaining, so the remaining partitions follow the
        // elimination text.
        super.addDetails(builder);
        describeRemaining(builder);
        builder.addText(R.string.hint_detail_handy_knowledge);
    }

    @Override
    public void addDescription(HintMessages builder) {
        // The description follows the same exclusive or tuple split as addDetails.
        if (model.isExclusive()) {
            builder.addText(R.string.hint_intersection_impossible_partitions_description_values);
        } else {
            builder.addFormatted(
                    R.string.hint_intersection_impossible_partitions_description_tuple,
                    tupleName(model.getValues().size()));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_intersection_impossible_partitions_title);
    }
}

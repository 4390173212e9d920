/*
 * Explains filling a unit's candidates from its partitions. It names the unit and then, depending
 * on whether values are already placed and how many cells remain open, lists one of three things:
 * the possible partitions, the sub-partitions left for the open cells, or the remaining single
 * values. The inherited details follow.
 */
package calc.presenter.hint;

import app.puzzle.Digit;

import com.mimevel.calcudoku.R;

import java.util.List;
import java.util.stream.Collectors;

import strategy.FillPartitionsStrategy.FillPartitionsMove;

class FillPartitionsHint extends ModelHint<FillPartitionsMove> {

    public FillPartitionsHint(FillPartitionsMove model) {
        super(model);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_fill_partitions_title);
    }

    @Override
    public void addDetails(HintMessages out) {
        var unit = model.getUnit();
        var positions = model.getSortedPositions();
        var presentValues = puzzle.getPlacedValues(unit);
        var partitions = getPartitions(unit);

        addAffectedUnit(out, unit);
        // With nothing placed yet, the full partition list and the candidates it produces are
        // shown.
        if (presentValues.isEmpty()) {
            addPossiblePartitions(out, unit);
            out.addFormatted(R.string.hint_fill_partitions_detail_unit, candidatesText(model.getCandidates()));
        } else {
            out.addQuantityFormatted(presentValues.size(), R.plurals.hint_detail_values_already_present, numbersText(presentValues));
            // With one open cell, every remaining partition must hold exactly one value, and a
            // longer one throws IllegalStateException. Those values are then listed directly, so
            // partitions {3} and {5} give 3 and 5.
            if (positions.size() == 1) {
                if (partitions.stream().anyMatch(p -> hasMultipleValues(p))) {
                    throw new IllegalStateException();
                }

                List<Integer> remainingValues = partitions.stream().map(p -> firstValue(p)).collect(Collectors.toList());
                out.addQuantityFormatted(partitions.size(), R.plurals.hint_detail_sub_partitions_one_cell, positionsText(positions), numbersText(remainingValues));
            } else {
                // Several open cells get the partitions listed as tuples, plus the candidate set
                // they produce.
                out.addQuantityFormatted(partitions.size(), R.plurals.hint_detail_sub_partitions_n_cells, positionsText(positions), tuplesToText(partitions));
                out.addFormatted(R.string.hint_fill_partitions_detail_cells, candidatesText(model.getCandidates()));
            }
        }

        super.addDetails(out);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_fill_partitions_description);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
    }

    private static boolean hasMultipleValues(Digit p) {
        return p.size() != 1;
    }

    private static Integer firstValue(Digit p) {
        return p.get(0);
    }
}

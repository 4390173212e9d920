/*
 * Builds the hint for a move that places a value in a single cell. highlightUnits() highlights
 * every region containing that cell. addDetails() names those regions and writes one partition
 * line per region, then states the value and appends the inherited lines. Each region line is one
 * of four wordings. The choice depends on whether every cell of the region is still unsolved and
 * whether its reduced partitions are fewer than its possible ones.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import strategy.NakedSingleStrategy.NakedSingleMove;

import java.util.Set;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
class NakedSingleHint extends RestrictionBaseHint<NakedSingleMove> {

    public NakedSingleHint(NakedSingleMove model) {
        super(model);
    }

    private boolean isUnsolved(Position pos) {
        return !puzzle.getCell(pos).hasValue();
    }

    private void addUnitDetail(HintMessages details, Cage unit) {
        Set<Position> unsolved = unit.stream()
                .filter(this::isUnsolved)
                .collect(Collectors.toSet());

        // These are reduced by the placed values and merged, so their count can drop below the
        // possible count even when no partition was ruled out.
        Set<Digit> remainingCombinations = getPartitions(unit);

        Set<Digit> initialCombinations = puzzle.getPossibleDigits(unit);
        boolean someAlreadyPlaced = remainingCombinations.size() < initialCombinations.size();

        // When every cell is unsolved the line speaks of the whole unit; otherwise it names only
        // the unsolved cells as a sub-partition.
        if (unsolved.size() == unit.size()) {
            if (someAlreadyPlaced) {
                details.addQuantityFormatted(remainingCombinations.size(), R.plurals.hint_naked_single_detail_remaining_partitions,
                        unitNameHtml(unit), tuplesToText(remainingCombinations));
            } else {
                details.addQuantityFormatted(remainingCombinations.size(), R.plurals.hint_naked_single_detail_possible_partitions, unitNameHtml(unit),
                        tuplesToText(remainingCombinations));
            }
        } else {
            if (someAlreadyPlaced) {
                details.addQuantityFormatted(remainingCombinations.size(), R.plurals.hint_naked_single_detail_remaining_sub_partitions,
                        positionsText(unsolved), unitNameHtml(unit), tuplesToText(remainingCombinations));
            } else {
                details.addQuantityFormatted(remainingCombinations.size(), R.plurals.hint_naked_single_detail_possible_sub_partitions,
                        positionsText(unsolved), unitNameHtml(unit), tuplesToText(remainingCombinations));
            }
        }

    }

    @Override
    void highlightUnits() {
        puzzle.getCell(model.getPosition()).getRegions().forEach(this::highlightUnit);
    }

    @Override
    public void addDetails(HintMessages details) {
        // Every region containing the cell is described, in the order getRegions() returns them.
        Set<Cage> regions = puzzle.getCell(model.getPosition()).getRegions();

        details.addFormatted(R.string.hint_naked_single_detail_units, positionHtml(model.getPosition()), unitsText(regions));
        regions.forEach(unit -> addUnitDetail(details, unit));
        details.addFormatted(R.string.hint_naked_single_detail_value, boldNumber(model.getValue()));
        super.addDetails(details);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_naked_single_detail_description_1);
        details.addText(R.string.hint_naked_single_detail_description_2);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_naked_single_detail_title);
    }
}

/*
 * Explains why some partitions of a unit cannot be used. reset assigns each partition to the first
 * value it still needs that no open cell of the unit can hold, and groups the partitions under
 * that value. addDetails then names the unit, prints one line per value with its partitions,
 * describes what remains and adds a closing note.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import strategy.UnsatisfiedPartitionsStrategy.UnsatisfiedPartitionsMove;

@SuppressLint("NewApi")
class UnsatisfiedPartitionsHint extends RemainingPartitionsHint<UnsatisfiedPartitionsMove> {

    /**
     * A TreeMap, so the per-value lines come out in ascending value order.
     */
    private final Map<Integer, Set<Digit>> partitionsByValue = new TreeMap<>();

    public UnsatisfiedPartitionsHint(UnsatisfiedPartitionsMove model) {
        super(model);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_unsatisfied_partitions_title);
    }

    @Override
    public void addDescription(HintMessages out) {
        out.addText(R.string.hint_unsatisfied_partitions_description);
    }

    @Override
    public void addDetails(HintMessages out) {
        Cage unit = model.getUnit();
        addAffectedUnit(out, unit);
        partitionsByValue.forEach((value, partitions) -> {
            appendPartitionDetail(out, value, partitions);
        });
        describeRemaining(out);
        out.addText(R.string.hint_detail_handy_knowledge);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
    }

    @Override
    public void reset() {
        super.reset();
        Cage unit = model.getUnit();
        for (Digit p : model.getPartitions()) {
            // For example, partition [1, 2, 6] with 1 already placed leaves [2, 6]; if no open
            // cell has 2 as a candidate, the partition is filed under 2.
            int value = findFirstValidValue(unit, p);
            partitionsByValue.computeIfAbsent(value, UnsatisfiedPartitionsHint::newPartitionSet)
                .add(p);
        }
    }

    /**
     * Takes the partition's values left after without removes the placed ones, in partition order,
     * and returns the first value that is absent from every open cell's candidates. If there is no
     * such value it throws IllegalStateException.
     */
    private int findFirstValidValue(Cage unit, Digit p) {
        return p.without(puzzle.getPlacedValues(unit))
            .stream()
            .filter(v -> isValidValue(unit, v))
            .findFirst()
            .orElseThrow(IllegalStateException::new);
    }

    private boolean isValidValue(Cage unit, Integer v) {
        return isValueExcluded(unit, v);
    }

    /**
     * True when no unfilled position of the unit has the value as a candidate, which also holds
     * when there are no unfilled positions at all.
     */
    private boolean isValueExcluded(Cage unit, int value) {
        return unit.stream()
            .filter(this::isUnfilled)
            .noneMatch(s -> hasCandidate(value, s));
    }

    /**
     * Ignores the key; each value gets its own new empty set.
     */
    private static Set<Digit> newPartitionSet(Integer v) {
        return new HashSet<>();
    }

    private boolean isUnfilled(Position position) {
        return !puzzle.getCell(position).hasValue();
    }

    private boolean hasCandidate(int value, Position position) {
        return puzzle.getCell(position).hasCandidate(value);
    }

    /**
     * The plural form is chosen by the number of partitions.
     */
    private void appendPartitionDetail(HintMessages out, Integer value, Set<Digit> partitions) {
        out.addQuantityFormatted(partitions.size(), R.plurals.hint_unsatisfied_partitions_detail, tuplesToText(partitions), boldNumber(value));
    }
}

/*
 * Explains which digit combinations a cage can no longer use. reset walks the cage's cells in
 * order. For each cell that has candidates, it assigns every available combination sharing no
 * candidate with that cell to the first cell that rules it out. reset then checks the result
 * against the move's impossible digits. highlightUnits and addDetails read the map that reset
 * builds, so reset must run first.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.UniqueList;

import app.candidates.CandidateSet;

import strategy.ImpossiblePartitionsStrategy.ImpossiblePartitionsMove;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class ImpossiblePartitionsHint
        extends RemainingPartitionsHint<ImpossiblePartitionsMove> {

    /**
     * Maps each cell to the combinations it was first to rule out; insertion order follows the
     * cage's iteration and sets the order of the detail lines.
     */
    private Map<Position, Set<Digit>> impossibleByUnit;

    public ImpossiblePartitionsHint(ImpossiblePartitionsMove model) {
        super(model);
    }

    private void describeUnit(HintMessages details, Position position, Set<Digit> impossible) {
        CandidateSet candidates = puzzle.getCell(position).getCandidateSet();
        details.addFormatted(
                R.string.hint_impossible_partitions_detail_candidates,
                positionHtml(position),
                candidatesText(candidates)
        );
        details.addQuantityFormatted(
                impossible.size(),
                R.plurals.hint_impossible_partitions_detail_partition,
                tuplesToText(impossible)
        );
    }

    /**
     * Marks the cell's whole current candidate set on the board view.
     */
    private void addUnitPartitions(Position position, Set<Digit> impossible) {
        CandidateSet candidates = puzzle.getCell(position).getCandidateSet();
        markCandidates(position, candidates);
    }

    /**
     * The key argument is there only to fit the mapping-function shape that computeIfAbsent
     * expects; each call returns a fresh empty set.
     */
    private static Set<Digit> newSet(Position unit) {
        return new HashSet<>();
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());
        impossibleByUnit.forEach(this::addUnitPartitions);
    }

    @Override
    public void reset() {
        super.reset();

        impossibleByUnit = new LinkedHashMap<>();

        // Combinations already assigned to an earlier cell, so each one is reported only once.
        Set<Digit> invalidDigits = new HashSet<>();

        Cage containingCage = model.getUnit();
        for (Position position : containingCage) {
            CandidateSet candidates = puzzle.getCell(position).getCandidateSet();
            // Cells with no candidates rule nothing out and are skipped.
            if (candidates.isEmpty()) {
                continue;
            }

            // The available combinations for the cage are fetched again for each cell.
            UniqueList<Digit> validDigits = puzzle.getAvailable(containingCage);

            for (Digit digit : validDigits) {
                if (invalidDigits.contains(digit)) {
                    continue;
                } else if (digit.intersects(candidates)) {
                    continue;
                }

                impossibleByUnit.computeIfAbsent(position, ImpossiblePartitionsHint::newSet).add(digit);
                invalidDigits.add(digit);
            }
        }

        // The collected combinations must match the move's impossible digits exactly; any
        // difference throws IllegalStateException.
        if (!model.getImpossibleDigits().equals(invalidDigits)) {
            throw new IllegalStateException();
        }
    }

    @Override
    public void addDetails(HintMessages details) {
        addAffectedUnit(details, model.getUnit());
        impossibleByUnit.forEach((position, impossible) ->
                describeUnit(details, position, impossible)
        );
        // After the per-cell reasons, the combinations that are still possible are described.
        describeRemaining(details);
        details.addText(R.string.hint_detail_handy_knowledge);
    }

    @Override
    public void addDescription(HintMessages details) {
        details.addText(R.string.hint_impossible_partitions_description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_impossible_partitions_title);
    }
}

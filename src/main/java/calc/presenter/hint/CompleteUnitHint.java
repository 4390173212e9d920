/*
 * Explains a move that completes a unit by filling its open cells. reset first lets the base class
 * refresh. It then collects the unit's cells that still hold candidates and asks Subset.findAny
 * for one subset sized to all of them. findSubsets splits that subset into smaller groups whose
 * values stay inside their own cells. highlightUnits and addDetails both read the stored subsets,
 * so reset has to run before either of them. addDetails lists the unit, its partitions unless it
 * is a sum region, the values already placed with their cells, each subset, and finally the cells
 * to fill with the move's candidates.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.SortedIntList;

import android.annotation.SuppressLint;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import app.candidates.CandidateSet;

import strategy.CompleteUnitStrategy.CompleteUnitMove;
import strategy.Subset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
class CompleteUnitHint extends ModelHint<CompleteUnitMove> {

    /**
     * Subsets accepted by findSubsets during the latest reset, kept in acceptance order; null
     * until reset has run.
     */
    private List<Subset> subsets;

    public CompleteUnitHint(CompleteUnitMove move) {
        super(move);
    }

    @Override
    void highlightUnits() {
        highlightUnit(model.getUnit());

        subsets.forEach(this::highlightAll);
    }

    @Override
    public void reset() {
        super.reset();

        // Keeps only cells whose candidate set is non-empty, so the subset search sees just the
        // cells still open.
        Set<Position> remaining = model.getUnit().stream()
                .filter(this::hasRemaining)
                .collect(Collectors.toSet());

        // The requested size equals the number of open cells, so the subset asked for spans the
        // whole open set.
        Subset subset = Subset.findAny(puzzle, remaining, remaining.size());
        subsets = findSubsets(subset);
    }

    // Collects subsets from the smallest size up whose candidates don't occur in the other remaining cells
    private List<Subset> findSubsets(Subset subset) {
        List<Subset> subsets = new ArrayList<>();

        // Working copy: accepted subsets are removed from it as the loop runs, and the loop bound
        // is re-read each pass. With 4 open cells, accepting a single cell at size 1 leaves 3, so
        // sizes 2 and 3 are tried and the loop ends.
        Set<Position> remaining = new HashSet<>(subset.getPositions());
        for (int size = 1; size <= remaining.size(); size++) {
            // Searches again for each size among the cells not yet claimed, so a result can still
            // overlap one accepted earlier at the same size.
            Set<Subset> mixed = Subset.findAll(puzzle, remaining, size);
            for (Subset s : mixed) {
                // Skips a subset that uses a cell already claimed earlier in this size's pass, or
                // whose values still appear in another open cell.
                if (!remaining.containsAll(s.getPositions()) || !isValidSubset(s, remaining)) {
                    continue;
                }

                subsets.add(s);
                remaining.removeAll(s.getPositions());
            }
        }

        return subsets;
    }

    private boolean isValidSubset(Subset subset, Set<Position> remaining) {
        // A subset that covers every remaining cell has no outside cell to clash with, so it is
        // accepted as is; this is how the last leftover cells get taken.
        if (subset.size() == remaining.size()) {
            return true;
        }

        SortedSet<Position> positions = subset.getPositions();
        CandidateSet subsetCandidates = subset.getValues();
        // The subset is valid only if no remaining cell outside it has any of its values as a
        // candidate. For example, a subset of two cells with values {1,2} is rejected when a third
        // open cell holds candidates {2,5}.
        return remaining.stream()
                .filter(p -> notInSet(positions, p))
                .noneMatch(p -> containsCandidate(subsetCandidates, p));
    }

    private static boolean notInSet(SortedSet<Position> positions, Position p) {
        return !positions.contains(p);
    }

    private boolean containsCandidate(CandidateSet subsetCandidates, Position p) {
        return puzzle.getCell(p).getCandidateSet().intersects(subsetCandidates);
    }

    private boolean hasRemaining(Position position) {
        return puzzle.getCell(position).hasCandidates();
    }

    private boolean hasValue(Position position) {
        return puzzle.getCell(position).hasValue();
    }

    @Override
    public void addDetails(HintMessages details) {
        Cage unit = model.getUnit();

        addAffectedUnit(details, unit);

        // Partition text is shown only for units that are not sum regions.
        if (!puzzle.isSumRegion(unit)) {
            addPossiblePartitions(details, unit);
        }

        SortedIntList placedValues = puzzle.getPlacedValues(unit);
        if (!placedValues.isEmpty()) {
            // The unit's cells are filtered by hasValue so the placed values can be shown together
            // with the cells that hold them.
            Set<Position> solved = unit.stream()
                    .filter(this::hasValue)
                    .collect(Collectors.toSet());
            details.addQuantityFormatted(
                    placedValues.size(),
                    R.plurals.hint_complete_unit_detail_values,
                    numbersText(placedValues),
                    positionsText(solved)
            );
        }

        // Subsets are listed in acceptance order, so smaller ones come first.
        subsets.forEach(subset -> addSubsetDetails(details, subset));
        SortedSet<Position> remaining = model.getSortedPositions();
        // The count of the move's positions chooses the plural form and is also passed to
        // tupleName.
        details.addQuantityFormatted(
                remaining.size(),
                R.plurals.hint_complete_unit_detail_fill,
                positionsText(remaining),
                candidatesText(model.getCandidates()),
                tupleName(remaining.size())
        );

        super.addDetails(details);
    }

    private void addSubsetDetails(HintMessages details, Subset subset) {
        addSubsetDetail(details, subset);
    }

    @Override
    public void addDescription(HintMessages details) {
        SortedSet<Position> remaining = model.getSortedPositions();
        details.addQuantityFormatted(
                remaining.size(),
                R.plurals.hint_complete_unit_description,
                remaining.size()
        );
        // This extra sentence is added only when the move also removes candidates.
        if (!getRemovedCandidates().isEmpty()) {
            details.addText(R.string.hint_complete_unit_description_remove);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.hint_complete_unit_title);
    }
}

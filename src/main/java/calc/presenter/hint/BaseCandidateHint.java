/*
 * Base class for hints that explain a move by comparing two boards. reset() walks the cells that
 * puzzle.getModifiableEmptyCells() returns. For each one it records, in insertion-ordered maps,
 * the value it has in solvedPuzzle or the candidates removed from or added to it. getPuzzle()
 * replays those records onto a decorated copy of puzzle. addDetails() turns them into message
 * lines, followed by the partitions that solvedPuzzle excludes and puzzle does not. Subclasses use
 * the final helpers to describe cages, derived innie and outie cages, subsets and partitions. The
 * maps start empty, so reset() must run before getPuzzle() or addDetails() has anything to show.
 */
package calc.presenter.hint;

import app.puzzle.Cage;
import app.puzzle.CombinedUnit;
import app.puzzle.DerivedCage;
import app.puzzle.Digit;
import app.puzzle.Operator;
import app.puzzle.Board;
import app.puzzle.Board.Cell;
import app.puzzle.SortedIntList;

import android.annotation.SuppressLint;

import calc.widget.PuzzleDecorations.DecorationType;

import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;
import com.mimevel.util.Sets;
import com.mimevel.util.UniqueList;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import strategy.Move;
import strategy.Subset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

@SuppressLint("NewApi")
abstract class BaseCandidateHint<M extends Move> extends BaseHint {
    final M model;

    /**
     * Filled only by reset() and keyed by cell. LinkedHashMap keeps the order in which reset()
     * visited the cells, and that order sets the order of the detail lines and decorations.
     */
    private final Map<Position, Integer> solvedValues = new LinkedHashMap<>();
    private final Map<Position, CandidateSet> removedCandidates = new LinkedHashMap<>();
    private final Map<Position, CandidateSet> addedCandidates = new LinkedHashMap<>();

    public BaseCandidateHint(M model) {
        this.model = model;
    }

    /**
     * Inverts cell-to-candidates into candidate-to-cells. TreeMap sorts the values ascending and
     * each cell group is a TreeSet, so {A:{1,2}, B:{2}} becomes {1:[A], 2:[A,B]}.
     */
    private Map<Integer, Set<Position>> groupByCandidate(Map<Position, CandidateSet> changedCandidates) {
        Map<Integer, Set<Position>> result = new TreeMap<>();
        changedCandidates.forEach((position, candidateSet) ->
                addCellToValueGroups(result, position, candidateSet));
        return result;
    }

    /**
     * The candidate count is the plural quantity, so the resource can choose singular or plural
     * wording.
     */
    private void addCellCandidates(HintMessages details, int resId,
                                   Position pos, CandidateSet cands) {
        details.addQuantityFormatted(cands.size(), resId, candidatesText(cands), positionHtml(pos));
    }

    /**
     * Chooses the one-cell or many-cell resource by the group size. The plural quantity is always
     * 1 because each line names one value.
     */
    private void addValueCells(int oneResId, int manyResId, HintMessages details,
                               Integer value, Set<Position> cells) {
        int resId = cells.size() == 1 ? oneResId : manyResId;
        details.addQuantityFormatted(1, resId, boldNumber(value), positionsText(cells));
    }

    private void addSolvedCell(HintMessages details, Position pos, Integer value) {
        details.addFormatted(R.string.hint_detail_solved_cell,
                positionHtml(pos),
                boldNumber(value));
    }

    private void applySolved(Board newPuzzle, Position pos, Integer value) {
        newPuzzle.getCell(pos).setValue(value);
        setValueMark(pos, value, DecorationType.SOLVED);
    }

    /**
     * Added candidates are merged with those the copy already holds, so existing candidates stay.
     */
    private void applyAdded(Board newPuzzle, Position pos, CandidateSet addedCandidates) {
        Cell cell = newPuzzle.getCell(pos);
        cell.setCandidates(CandidateOps.union(addedCandidates, cell.getCandidateSet()));
        setCandidateMark(pos, addedCandidates, DecorationType.ADDED);
    }

    /**
     * Only decorates the cell. The copy still holds the removed candidates, so the REMOVED marks
     * sit on candidates that are still shown.
     */
    private void applyRemoved(Position pos, CandidateSet removedCandidates) {
        setCandidateMark(pos, removedCandidates, DecorationType.REMOVED);
    }

    /**
     * The value argument only fits computeIfAbsent's function shape. Each value group gets a fresh
     * TreeSet, so its cells come out in Position order.
     */
    private static Set<Position> newSortedSet(Integer value) {
        return new TreeSet<>();
    }

    private static void addToGroup(Map<Integer, Set<Position>> map, Position pos, Integer value) {
        map.computeIfAbsent(value, BaseCandidateHint::newSortedSet).add(pos);
    }

    private static void addCellToValueGroups(Map<Integer, Set<Position>> result, Position pos, CandidateSet cands) {
        cands.forEach(value -> addToGroup(result, pos, value));
    }

    /**
     * True when pos2 has no value and is a different cell from pos1.
     */
    private boolean isOtherUnsolvedCell(Position pos1, Position pos2) {
        return !puzzle.getCell(pos2).hasValue() && !pos2.equals(pos1);
    }

    private static Digit restrictPartition(SortedIntList values, Digit e) {
        return e.without(values);
    }


    private int getValue(Position position) {
        return puzzle.getCell(position).getValue();
    }

    private boolean isSolved(Position position) {
        return puzzle.getCell(position).hasValue();
    }

    /**
     * Takes each two-digit partition that contains removedValue and collects the other digit of
     * it. For example, pairs {1,4}, {2,3} and {4,5} with removedValue 4 give {1,5}.
     */
    final CandidateSet getCandidatesForValue(int removedValue, Set<Digit> eliminatedPartitions) {
        CandidateOps res = new CandidateOps();
        for (Digit p : eliminatedPartitions) {
            // Only pairs are accepted; a partition of any other size throws
            // IllegalArgumentException.
            if (p.size() != 2)
                throw new IllegalArgumentException();

            if (p.contains(removedValue))
                res.add(p.get(removedValue == p.get(0) ? 1 : 0));
        }
        return res;
    }

    /**
     * Available partitions of the cage, each reduced by the values already placed in it.
     */
    final Set<Digit> getPartitions(Cage cage) {
        return restrictPartitions(puzzle.getAvailable(cage), puzzle.getPlacedValues(cage));
    }

    private Set<Digit> restrictPartitions(Set<Digit> partitions, SortedIntList values) {
        // With no placed values the available set is returned as is. Otherwise each partition is
        // reduced and collected into a new Set, so partitions that become equal merge into one.
        return values.isEmpty() ? partitions : partitions.stream()
                .map(e -> restrictPartition(values, e))
                .collect(Collectors.toSet());
    }

    /**
     * Builds a bolded equation showing how targetSum is made up from cage totals and placed
     * values. It checks that the pieces add up, and throws IllegalStateException when a cell
     * cannot be accounted for.
     */
    private String describeSumFormula(Set<Position> targetCells, Set<Position> cellsToSum, int targetSum) {
        List<Integer> components = new ArrayList<>();

        Set<Position> unprocessedCells = new HashSet<>(targetCells);
        while (!unprocessedCells.isEmpty()) {
            // Takes the smallest remaining cell each time, so the pieces appear in Position order
            // even though the queue is a HashSet.
            Position firstPos = unprocessedCells.stream().min(Position::compareTo).get();
            Cage dr = puzzle.getCell(firstPos).getCage();
            // A SUM cage lying wholly inside cellsToSum contributes its full target in one step
            // (the else branch). Everything else is handled cell by cell or through its own cage.
            if (dr == null || dr.unitType != Operator.SUM || !cellsToSum.containsAll(dr.positions)) {
                if (puzzle.getCell(firstPos).hasValue()) {
                    // Solved cell
                    components.add(puzzle.getCell(firstPos).getValue());
                    unprocessedCells.remove(firstPos);
                } else {
                    // An unsolved cell that is not covered by a full sum cage can only be counted
                    // through its own SUM cage; with no such cage there is no known total.
                    if (dr == null || dr.unitType != Operator.SUM) {
                        throw new IllegalStateException();
                    }

                    // This is the sum still held by the cage's unsolved cells; a cage of 12 with
                    // one solved 5 gives 7. All of the cage's cells then leave the queue together.
                    int outsideValue = dr.value - dr.positions.stream()
                            .filter(this::isSolved)
                            .mapToInt(this::getValue)
                            .sum();
                    components.add(outsideValue);
                    unprocessedCells.removeAll(dr.positions);
                }
            } else {
                components.add(dr.value);
                unprocessedCells.removeAll(dr.positions);
            }
        }

        int componentSum = components.stream().mapToInt(Integer::intValue).sum();
        // Cross-check: if the pieces do not add up to targetSum, the equation would be false, so
        // it throws instead.
        if (componentSum != targetSum)
            throw new IllegalStateException();

        // A single piece is the total itself, so no equation is shown.
        if (components.size() == 1)
            return boldNumber(targetSum);

        // For example, pieces 17, 4 and 9 with target 30 give "17 + 4 + 9 = 30", with each number
        // bolded.
        return components.stream()
                .map(this::boldNumber)
                .collect(Collectors.joining(" + "))
                + " = "
                + boldNumber(targetSum);
    }

    private void addAddedCandidates(HintMessages details) {
        addCandidateChanges(details, getAddedCandidates(),
                R.plurals.hint_detail_added_candidates_one_cell,
                R.plurals.hint_detail_added_candidates_many_cells);
    }

    /**
     * Picks the most compact wording. No changes adds nothing. One cell gives one line. Equal sets
     * on all cells give one many-cell line. Otherwise it writes one line per cell or one line per
     * candidate value, whichever gives fewer lines.
     */
    private void addCandidateChanges(HintMessages details, Map<Position, CandidateSet> changes,
                                     int oneResId, int manyResId) {
        if (changes.isEmpty())
            return;

        if (changes.size() == 1) {
            Map.Entry<Position, CandidateSet> entry = changes.entrySet().iterator().next();
            Position position = entry.getKey();
            CandidateSet cands = entry.getValue();
            details.addQuantityFormatted(cands.size(), oneResId, candidatesText(cands), positionHtml(position));
            return;
        }

        // The count is 1 only when every set is equal, which relies on CandidateSet equality;
        // limit(2) stops as soon as a second distinct set is found.
        if (changes.values().stream().distinct().limit(2).count() == 1) {
            // All the cells involved have the same set of candidates
            CandidateSet cands = changes.get(changes.keySet().iterator().next());
            Objects.requireNonNull(cands);
            details.addQuantityFormatted(cands.size(), manyResId,
                    candidatesText(cands), positionsText(changes.keySet()));
            return;
        }

        Map<Integer, Set<Position>> valueGroups = groupByCandidate(changes);
        // Per-cell lines win only when there are fewer cells than distinct values. Cells with
        // {1,2} and {2,3} give 2 cells against 3 values, so two cell lines. Three cells with
        // {1,2}, {1,3} and {1,2} give 3 against 3, so one line per value.
        if (changes.size() < valueGroups.size()) {
            // It's more compact to group by position
            changes.forEach((position, cands) -> addCellCandidates(details, oneResId, position, cands));
        } else {
            valueGroups.forEach((value, cells) ->
                    addValueCells(oneResId, manyResId, details, value, cells));
        }
    }

    /**
     * For every region whose exclusions differ between puzzle and solvedPuzzle, lists the
     * partitions in solvedPuzzle's set that are missing from puzzle's set.
     */
    private void addEliminatedPartitions(HintMessages details) {
        for (Cage unit : puzzle.getAllRegions()) {
            Set<Digit> newComb = puzzle.getExclusions(unit);
            Set<Digit> oldComb = solvedPuzzle.getExclusions(unit);
            if (!oldComb.equals(newComb)) {
                Set<Digit> elimPartitions = Sets.difference(oldComb, newComb);
                details.addQuantityFormatted(elimPartitions.size(),
                        R.plurals.hint_detail_eliminated_partitions,
                        tuplesToText(elimPartitions), unitNameHtml(unit));
            }
        }
    }

    private void addRemovedCandidates(HintMessages details) {
        addCandidateChanges(details, getRemovedCandidates(),
                R.plurals.hint_detail_removed_candidates_one_cell,
                R.plurals.hint_detail_removed_candidates_many_cells);
    }

    private void addSolvedCells(HintMessages details) {
        getSolvedValues().forEach((pos, value) -> addSolvedCell(details, pos, value));
    }

    private String formatSubtraction(int left, int right, int result) {
        return boldNumber(left) + " - " + boldNumber(right) + " = " + boldNumber(result);
    }

    final Map<Position, CandidateSet> getRemovedCandidates() {
        return removedCandidates;
    }

    final Map<Position, Integer> getSolvedValues() {
        return solvedValues;
    }

    /**
     * Returns the first cell, in the unit's stream order, that has no value and is not
     * solvedPosition. It throws IllegalStateException when there is none.
     */
    final Position findOtherUnsolvedCell(Cage unit, Position solvedPosition) {
        return unit.stream()
                .filter(pos2 -> isOtherUnsolvedCell(solvedPosition, pos2))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    @Override
    public void reset() {
        // Only cells returned by getModifiableEmptyCells() are compared; no other cell is ever
        // recorded.
        for (Cell oldCell : puzzle.getModifiableEmptyCells()) {
            Position position = oldCell.getPosition();
            CandidateSet oldCands = oldCell.getCandidateSet();
            Cell newCell = solvedPuzzle.getCell(position);
            // A cell that has a value in solvedPuzzle is recorded as solved, and its candidate
            // changes are ignored.
            if (newCell.hasValue()) {
                int value = newCell.getValue();
                solvedValues.put(position, value);
            } else {
                CandidateSet newCands = newCell.getCandidateSet();
                if (oldCands.equals(newCands))
                    continue;

                // Both differences are kept, so one cell can appear in both maps. For example,
                // {1,2,3} becoming {2,4} records removed {1,3} and added {4}.
                CandidateSet removed = CandidateOps.subtract(oldCands, newCands);
                if (!removed.isEmpty()) {
                    removedCandidates.put(position, removed);
                }
                CandidateSet added = CandidateOps.subtract(newCands, oldCands);
                if (!added.isEmpty()) {
                    addedCandidates.put(position, added);
                }
            }
        }
    }

    @Override
    public void addDetails(HintMessages details) {
        // The order is solved cells, added candidates, removed candidates, then eliminated
        // partitions. Subclasses that call super.addDetails() get these lines after their own.
        addSolvedCells(details);
        addAddedCandidates(details);
        addRemovedCandidates(details);
        addEliminatedPartitions(details);
    }

    final void addAffectedUnit(HintMessages details, Cage unit) {
        // A derived cage is explained first, so the lines on how its sum was obtained come before
        // the line naming it.
        if (unit instanceof DerivedCage) {
            DerivedCage dc = (DerivedCage) unit;
            addDerivedCageDetail(details, dc);
            details.addFormatted(R.string.hint_detail_affected_unit_derived_cage, unitNameHtml(unit));
        } else {
            details.addFormatted(R.string.hint_detail_affected_unit, unitNameHtml(unit));
        }
    }

    /**
     * Adds detail lines describing how an innie or outie derived cage is obtained.
     */
    final void addDerivedCageDetail(HintMessages details, DerivedCage dc) {
        CombinedUnit combinedUnit = dc.getDerivedFrom();
        Set<Cage> units = combinedUnit.getUnits();
        int sum = combinedUnit.getTotalSum();

        details.addQuantityFormatted(units.size(),
                R.plurals.hint_detail_derived_cage_total, unitsText(units), boldNumber(sum));

        SortedSet<Position> derivedFromCells = combinedUnit.getPositions();

        // Innie: the known cells are the combined cells outside the derived cage. With a combined
        // total of 45 and a derived value of 8, the known sum is 37, shown as "45 - 37 = 8".
        if (dc.getDerivedType() == DerivedCage.DerivedCageType.INNIE) {
            details.addQuantity(units.size(), R.plurals.hint_detail_derived_cage_innie);

            Set<Position> knownCells = Sets.difference(derivedFromCells, dc.positions);
            int knownSum = sum - dc.value;

            details.addQuantityFormatted(knownCells.size(),
                    R.plurals.hint_detail_derived_cage_known_sum,
                    positionsText(knownCells), describeSumFormula(knownCells, derivedFromCells, knownSum));

            details.addQuantityFormatted(dc.size(),
                    R.plurals.hint_detail_derived_cage_innie_derived_sum,
                    positionsText(dc.positions), formatSubtraction(sum, knownSum, dc.value));
        } else {
            // Any type other than INNIE is treated as an outie.
            details.addQuantity(units.size(), R.plurals.hint_detail_derived_cage_outie);

            // Outie: the known cells are the combined cells plus the derived cage. With a total of
            // 45 and a derived value of 6, the known sum is 51, shown as "51 - 45 = 6".
            Set<Position> knownCells = Sets.union(derivedFromCells, dc.positions);
            int knownSum = sum + dc.value;

            details.addQuantityFormatted(knownCells.size(),
                    R.plurals.hint_detail_derived_cage_known_sum,
                    positionsText(knownCells), describeSumFormula(knownCells, derivedFromCells, knownSum));

            details.addQuantityFormatted(dc.size(),
                    R.plurals.hint_detail_derived_cage_outie_derived_sum,
                    positionsText(dc.positions), formatSubtraction(knownSum, sum, dc.value));
        }
    }

    /**
     * Adds text that enumerates the possible partitions of the given unit, or the remaining
     * partitions if there are already some values in the unit.
     */
    final void addPossiblePartitions(HintMessages details, Cage unit) {
        UniqueList<Digit> remainingCombinations = puzzle.getAvailable(unit);
        Set<Digit> initialCombinations = puzzle.getPossibleDigits(unit);
        // Fewer available partitions than possible ones is taken to mean that values are already
        // placed, which selects the "remaining" wording.
        boolean someAlreadyPlaced = remainingCombinations.size() < initialCombinations.size();

        if (someAlreadyPlaced) {
            details.addQuantityFormatted(remainingCombinations.size(),
                    R.plurals.hint_detail_remaining_partitions,
                    tuplesToText(remainingCombinations));
        } else {
            details.addQuantityFormatted(remainingCombinations.size(),
                    R.plurals.hint_detail_possible_partitions,
                    tuplesToText(remainingCombinations));
        }
    }

    @Override
    Board getPuzzle() {
        // The copy gets the solved values first, then the merged added candidates; removed
        // candidates are only decorated.
        Board newPuzzle = new Board(puzzle);
        getSolvedValues().forEach((pos, value) -> applySolved(newPuzzle, pos, value));
        getAddedCandidates().forEach((pos, cands) -> applyAdded(newPuzzle, pos, cands));
        getRemovedCandidates().forEach((pos, cands) -> applyRemoved(pos, cands));
        return newPuzzle;
    }

    final void addSubsetDetail(HintMessages details, Subset subset) {
        int subsetSize = subset.size();
        // The subset size is both the plural quantity and the argument passed to tupleName.
        details.addQuantityFormatted(subsetSize,
                R.plurals.hint_detail_subset,
                positionsText(subset.getPositions()),
                candidatesText(subset.getValues()),
                tupleName(subsetSize));
    }

    final Map<Position, CandidateSet> getAddedCandidates() {
        return addedCandidates;
    }
}

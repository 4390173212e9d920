/*
 * Finds digit combinations of one unit that are ruled out by an intersecting unique unit and emits
 * moves eliminating them. search walks the board's deduction pairs that have at least two cells
 * and checks each pair in both directions. A check proceeds only when every cell in the first
 * unit's only-set is filled, the second unit is unique with a non-empty only-set, and the first
 * unit has at least two candidate sets. A subsetSize of 0 then takes the innie path, which is
 * driven by the filled values in the second unit's only-cells. Any other size takes the outie
 * path, driven by each Subset of that size found among those cells.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.SortedIntList;
import app.puzzle.UnitPair;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

public class IntersectionImpossiblePartitionsStrategy implements Strategy {

    private final int subsetSize;

    public IntersectionImpossiblePartitionsStrategy(int subsetSize) {
        this.subsetSize = subsetSize;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new IntersectionImpossiblePartitionsSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return !board.getAllRegions().isEmpty() && EliminationRules.hasMultiPositionUnit(board);
    }

    @Override
    public String toString() {
        return "IntersectionImpossiblePartitionsStrategy{" +
                "subsetSize=" + subsetSize +
                '}';
    }

    private final class IntersectionImpossiblePartitionsSearch extends MoveSearch {

        IntersectionImpossiblePartitionsSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private void checkPartitions(Cage unit1, Set<Position> positions1, Cage unit2, Set<Position> positions2) {
            // Only a unique container can exclude values, and it must have cells of its own
            // outside the intersection.
            if (!unit2.unique || positions2.isEmpty()) {
                return;
            }
            // Any empty cell in the first unit's own cells ends the check.
            for (Position position : positions1) {
                if (!board.getCell(position).hasValue()) {
                    return;
                }
            }
            Set<Digit> candidateSets = EliminationRules.getCandidateSetsOf(board, unit1);

            // With fewer than two candidate sets nothing is eliminated.
            if (candidateSets.size() < 2) {
                return;
            }

            if (subsetSize == 0) {
                addInnieMoves(unit1, unit2, positions2, candidateSets);
            } else {
                addOutieMoves(unit1, unit2, positions2, candidateSets);
            }
        }

        /**
         * For each subset, the kept candidate sets are those matching the subset's values, with
         * the first unit's placed values stripped; one move is added per subset that keeps at
         * least one.
         */
        private void addOutieMoves(Cage unit1, Cage unit2, Set<Position> positions2, Set<Digit> candidateSets) {
            SortedIntList filledValues = board.getPlacedValues(unit1);

            for (Subset subset : Subset.findAll(board, positions2, subsetSize)) {
                CandidateSet valuesBefore = subset.getValues();
                Set<Digit> altCandidateSets = candidateSets.stream()
                        .filter(digit -> digit.matches(valuesBefore))
                        .map(digit -> digit.without(filledValues))
                        .collect(Collectors.toSet());

                if (!altCandidateSets.isEmpty()) {
                    addMove(new IntersectionImpossiblePartitionsMove(false, unit2, valuesBefore, unit1, altCandidateSets));
                }
            }
        }

        /**
         * All filled cells of the container's own cells feed one move: each candidate set
         * containing such a value contributes its reduced form, and the value joins valuesBefore.
         */
        private void addInnieMoves(Cage unit1,
                                   Cage unit2, Set<Position> positions2, Set<Digit> candidateSets) {
            CandidateOps valuesBefore = new CandidateOps();
            Set<Digit> altCandidateSets = new HashSet<>();

            SortedIntList filledValues = board.getPlacedValues(unit1);
            for (Position position : positions2) {
                Board.Cell cell = board.getCell(position);
                if (cell.hasValue()) {
                    int value = cell.getValue();
                    for (Digit digit : candidateSets) {
                        if (digit.contains(value)) {
                            valuesBefore.add(value);
                            altCandidateSets.add(digit.without(filledValues));
                        }
                    }
                }
            }

            if (!altCandidateSets.isEmpty()) {
                addMove(new IntersectionImpossiblePartitionsMove(true, unit2, valuesBefore, unit1, altCandidateSets));
            }
        }

        @Override
        public void search() {
            for (UnitPair deduction : board.getDeductions()) {
                if (deduction.count() < 2) {
                    continue;
                }

                // Both directions are checked because either unit of the pair can act as the
                // container.
                checkPartitions(deduction.unit1, deduction.only1, deduction.unit2, deduction.only2);
                checkPartitions(deduction.unit2, deduction.only2, deduction.unit1, deduction.only1);
            }
        }
    }

    public static final class IntersectionImpossiblePartitionsMove extends EliminatePartitionsMove {

        /**
         * True for moves from the innie path, false for those from the outie path.
         */
        private final boolean exclusive;
        private final Cage container;
        private final CandidateSet values;

        IntersectionImpossiblePartitionsMove(boolean exclusive, Cage container, CandidateSet values, Cage unit,
                                             Set<Digit> partitions) {
            super(unit, partitions);
            this.exclusive = exclusive;
            this.container = container;
            this.values = values;
        }

        public Cage getContainer() {
            return container;
        }

        public CandidateSet getValues() {
            return values;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public String toString() {
            return "IntersectionImpossiblePartitionsMove{" +
                    "container=" + container +
                    ", values=" + values +
                    ", unit=" + getUnit() +
                    ", partitions=" + getPartitions() +
                    '}';
        }
    }
}

/*
 * Finds a naked subset in the cells two units share and uses it to narrow the other cells of one
 * of the units. search feeds each pair from board.getDeductions to tryIntersection twice, swapping
 * the roles. tryIntersection takes unit1's combinations that contain all the subset values and
 * unions what each has left beyond the subset. If that union has at most maxNumCandidates digits
 * and would change some cell, it reports an IntersectionSubsetMove filling the union into unit1's
 * unsolved cells outside the shared ones. isApplicable only requires some region to be incomplete.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.DerivedCage;
import app.puzzle.Digit;
import app.puzzle.UnitPair;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

public class IntersectionSubsetStrategy implements Strategy {
    /**
     * Largest number of digits a single move may fill in.
     */
    private final int maxNumCandidates;

    public IntersectionSubsetStrategy(int maxNumCandidates) {
        this.maxNumCandidates = maxNumCandidates;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new IntersectionSubsetFinder(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.hasIncompleteUnit(board);
    }

    @Override
    public String toString() {
        return "IntersectionSubsetStrategy{maxNumCandidates=" + maxNumCandidates + '}';
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    public static final class IntersectionSubsetMove extends FillCandidatesMove {
        private final Cage unit1;
        private final Cage unit2;
        /**
         * unit1 receives the candidates in its outside cells, unit2 is the complete partner, and
         * subset holds the cells and values found in their intersection.
         */
        private final Subset subset;

        IntersectionSubsetMove(Cage unit1, Cage unit2, Subset subset, Set<Position> positions, CandidateSet candidates) {
            super(positions, candidates);
            this.unit1 = unit1;
            this.unit2 = unit2;
            this.subset = subset;
        }

        /**
         * The cages unit1 stands for: those of a derived cage, else unit1 alone.
         */
        public Set<Cage> getUnits() {
            return unit1 instanceof DerivedCage ? ((DerivedCage) unit1).getDerivedFrom().getUnits() : Set.of(unit1);
        }

        public Subset getSubset() {
            return subset;
        }

        public Cage getUnit1() {
            return unit1;
        }

        @Override
        public String toString() {
            return "IntersectionSubsetMove{" +
                    "unit1=" + unit1 +
                    ", unit2=" + unit2 +
                    ", subset=" + subset +
                    ", positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    /**
     * Not static, since tryIntersection reads maxNumCandidates.
     */
    private final class IntersectionSubsetFinder extends MoveSearch {

        IntersectionSubsetFinder(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private void tryIntersection(Cage unit1, Cage unit2, Set<Position> intersection, Set<Position> unit2Positions) {
            // Requires unit1 incomplete, unit2 complete, and at least one own cell of each unit
            // unplaced.
            if (board.isComplete(unit1) || !board.isComplete(unit2) || allSolved(unit2Positions)
                    || allSolved(Sets.difference(unit1.positions, intersection))) {
                return;
            }

            // try to collect a subset in the intersection
            Subset subset = collectSubset(intersection);
            // A one-cell subset would be one value in one cell, so at least two cells are
            // required.
            if (subset == null || subset.size() < 2) {
                return;
            }

            // Only unit1's combinations, with placed values removed, that contain every subset
            // value are kept.
            Set<Digit> validCombinationsInUnit1 = findPartitionsContaining(unit1, subset.getValues());
            if (validCombinationsInUnit1.isEmpty()) {
                return;
            }

            CandidateSet removedCandidates = unionRemainders(validCombinationsInUnit1, subset.getValues());
            if (removedCandidates.size() > maxNumCandidates) {
                return;
            }

            // The remaining values go to unit1's own cells outside the intersection. Reported only
            // if at least one of them would change.
            Set<Position> updatedCells = unsolvedPositions(Sets.difference(unit1.positions, intersection));
            if (!anyOverlaps(updatedCells, removedCandidates)) {
                return;
            }

            addMove(new IntersectionSubsetMove(unit1, unit2, subset, updatedCells, removedCandidates));
        }

        private Set<Position> unsolvedPositions(Set<Position> unit2Positions) {
            return unit2Positions.stream().filter(this::isUnsolved).collect(Collectors.toSet());
        }

        private Set<Digit> findPartitionsContaining(Cage unit, CandidateSet subsetValues) {
            List<Integer> subsetList = subsetValues.toList();

            Set<Digit> validCombinationsInUnit1 = EliminationRules.getCandidateSetsOf(board, unit).stream()
                    .filter(c -> containsAllOf(subsetList, c))
                    .collect(Collectors.toSet());
            return validCombinationsInUnit1;
        }

        private static boolean containsAllOf(List<Integer> subsetList, Digit c) {
            return c.containsAll(subsetList);
        }

        /**
         * Removes the subset values from each valid combination and unions the leftovers; for
         * example, {2,5,8} and {2,5,9} with subset {2,5} give {8,9}. A combination with no
         * leftover is treated as an illegal state.
         */
        private CandidateSet unionRemainders(Set<Digit> validCombinationsInUnit1, CandidateSet subsetValues) {
            CandidateOps removedCandidates = new CandidateOps();
            for (Digit valid : validCombinationsInUnit1) {
                List<Integer> rem = new ArrayList<>(valid);
                for (int i : subsetValues) {
                    // Integer.valueOf selects remove(Object), which drops the value; remove(int)
                    // would drop by index.
                    rem.remove(Integer.valueOf(i));
                }
                if (rem.isEmpty()) {
                    throw new IllegalStateException();
                }
                removedCandidates.addDigits(rem);
            }
            return removedCandidates;
        }

        /**
         * Unions the candidates of the unsolved cells and skips solved ones, returning null if any
         * cell reports isEmpty or the cell and value counts differ. For example, {2,5} and {2,5}
         * give two cells and two values, while {2,5} and {5,7} give three values and null.
         */
        private Subset collectSubset(Set<Position> positions) {
            Set<Position> subsetPositions = new HashSet<>();
            CandidateOps subsetValues = new CandidateOps();

            for (Position c : positions) {
                Board.Cell cell = board.getCell(c);
                if (cell.isEmpty()) {
                    return null;
                }
                if (!cell.hasValue()) {
                    subsetPositions.add(c);
                    subsetValues.addAll(cell.getCandidateSet());
                }
            }

            if (subsetPositions.isEmpty() || subsetPositions.size() != subsetValues.size()) {
                return null;
            }

            return new Subset(subsetPositions, subsetValues);
        }

        private boolean allSolved(Set<Position> unit2Positions) {
            return unit2Positions.stream().allMatch(this::isSolved);
        }

        private boolean anyOverlaps(Set<Position> cells, CandidateSet subset) {
            return cells.stream().anyMatch(c -> this.overlapsWith(subset, c));
        }

        private boolean isUnsolved(Position c) {
            return !board.getCell(c).hasValue();
        }

        private boolean isSolved(Position c) {
            return board.getCell(c).hasValue();
        }

        /**
         * True when the cell has no candidates or holds one outside subset, so that restricting it
         * to subset would change it; for example, {3,8} against {8,9} is true because of 3.
         */
        private boolean overlapsWith(CandidateSet subset, Position c) {
            CandidateSet candidateSet = board.getCell(c).getCandidateSet();

            return candidateSet.isEmpty() || !CandidateOps.subtract(candidateSet, subset).isEmpty();
        }

        @Override
        public void search() {
            for (UnitPair unitPair : board.getDeductions()) {
                // Pairs whose count() is below 2 are skipped; each qualifying pair is tried both
                // ways.
                if (unitPair.count() >= 2) {
                    // only2 goes with the call where unit2 is the partner and only1 with the
                    // swapped call, so each check sees the partner's cells outside the
                    // intersection.
                    tryIntersection(unitPair.unit1, unitPair.unit2, unitPair.shared, unitPair.only2);
                    tryIntersection(unitPair.unit2, unitPair.unit1, unitPair.shared, unitPair.only1);
                }
            }
        }
    }
}

/*
 * In units with unique values, eliminates the unit's partitions that share no value with a subset
 * found among its cells. For each such unit, `checkUnit` reads the partitions from
 * `EliminationRules` and the placed values from the board. It then takes every subset of `size`
 * cells from `Subset.findAll` and groups the disjoint partitions, with placed values stripped,
 * into one `SubsetImpossiblePartitionsMove` per subset.
 */
package strategy;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.Board;
import app.puzzle.SortedIntList;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

/**
 * For each subset of {@code subsetSize} cells of a unit with unique values, the unit's
 * partitions that do not intersect the subset's values are eliminated.
 */
public class SubsetImpossiblePartitionsStrategy implements Strategy {

    /**
     * Number of cells, and of values, in each subset searched for.
     */
    private final int size;

    public SubsetImpossiblePartitionsStrategy(int size) {
        this.size = size;
    }

    @Override
    public boolean isApplicable(Board board) {
        // Applies only when `EliminationRules` reports a unit with several positions.
        return EliminationRules.hasMultiPositionUnit(board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new SubsetImpossiblePartitionsSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "SubsetImpossiblePartitionsStrategy{subsetSize=" + size + "}";
    }

    private final class SubsetImpossiblePartitionsSearch extends MoveSearch {

        SubsetImpossiblePartitionsSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            for (Cage unit : board.getAllRegions()) {
                checkUnit(unit);
            }
        }

        private void checkUnit(Cage unit) {
            // Units that allow repeated values are skipped.
            if (!unit.unique) {
                return;
            }
            Set<Digit> digits = EliminationRules.getCandidateSetsOf(board, unit);
            SortedIntList placedValues = board.getPlacedValues(unit);
            for (Subset subset : Subset.findAll(board, unit.positions, size)) {
                Set<Digit> partitions = new HashSet<>();
                for (Digit digit : digits) {
                    // A partition that shares no value with the subset is collected for
                    // elimination.
                    if (!digit.intersects(subset.getValues())) {
                        // Placed values are stripped so the eliminated partition lists only the
                        // still-open values.
                        partitions.add(digit.without(placedValues));
                    }
                }
                // A subset that overlaps every partition yields no move.
                if (!partitions.isEmpty()) {
                    addMove(new SubsetImpossiblePartitionsMove(subset, unit, partitions));
                }
            }
        }
    }

    @Getter
    public static final class SubsetImpossiblePartitionsMove extends EliminatePartitionsMove {

        private final Subset subset;

        /**
         * Keeps the subset that justified the elimination, exposed through the Lombok-generated
         * getter.
         */
        SubsetImpossiblePartitionsMove(Subset subset, Cage unit, Set<Digit> partitions) {
            super(unit, partitions);
            this.subset = subset;
        }

        @Override
        public String toString() {
            return "SubsetImpossiblePartitionsMove{subset=" + subset + ", unit=" + getUnit()
                    + ", partitions=" + getPartitions() + "}";
        }
    }
}

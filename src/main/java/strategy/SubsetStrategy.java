/*
 * Finds subsets in unique regions and removes the subset's values from other unknown cells of the
 * region. In naked mode the search size is subsetSize; otherwise it is the number of unknown cells
 * minus subsetSize. For each subset that Subset.findAll reports, the targets are the unknown cells
 * outside the subset whose candidates include every subset value. Each non-empty target set
 * becomes one SubsetMove.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import app.candidates.CandidateSet;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class SubsetStrategy implements Strategy {

    private final int subsetSize;
    private final boolean naked;

    public SubsetStrategy(int subsetSize) {
        // Defaults to naked mode.
        this(subsetSize, true);
    }

    public SubsetStrategy(int subsetSize, boolean naked) {
        if (subsetSize < 2) {
            throw new IllegalArgumentException();
        }
        this.subsetSize = subsetSize;
        this.naked = naked;
    }

    @Override
    public void search(Board board, final MoveFilter filter) {
        new SubsetSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        // With nine digits, this accepts subset sizes up to 7.
        return board.getAllDigits().size() - subsetSize >= 2;
    }

    public static final class SubsetMove extends RemoveCandidatesMove {

        private final Cage unit;
        private final int subsetSize;
        private final boolean naked;
        private final SortedSet<Position> subset;

        SubsetMove(Cage unit, int subsetSize, boolean naked, CandidateSet candidates, Set<Position> positions, Set<Position> subset) {
            super(positions, candidates);
            this.unit = unit;
            this.subsetSize = subsetSize;
            this.naked = naked;
            this.subset = Sets.toSortedSet(subset);
        }

        public SortedSet<Position> getSubset() {
            return subset;
        }

        public int getSubsetSize() {
            return subsetSize;
        }

        public Cage getUnit() {
            return unit;
        }

        public boolean isNaked() {
            return naked;
        }

        @Override
        public String toString() {
            return "SubsetMove{" +
                    "unit=" + unit +
                    ", subsetSize=" + subsetSize +
                    ", naked=" + naked +
                    ", candidates=" + candidates +
                    ", positions=" + positions +
                    ", subset=" + subset +
                    '}';
        }
    }

    private final class SubsetSearch extends MoveSearch {

        SubsetSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private void searchUnit(Cage unit) {
            Set<Position> unknownPositions = getUnknownPositions(unit);

            // Example: hidden mode with subsetSize 2 and six unknown cells searches subsets of
            // size 4, which leaves 2 cells outside. Naked mode with subsetSize 3 and three unknown
            // cells leaves 0 cells outside, so the unit is skipped.
            int searchSize = naked? subsetSize: unknownPositions.size() - subsetSize;
            int remaining = unknownPositions.size() - searchSize;
            if (searchSize < 2 || remaining < 1) {
                return;
            }

            // Subsets are drawn from all positions of the unit, while the targets are limited to
            // its unknown cells.
            for (Subset subset : Subset.findAll(board, unit.positions, searchSize)) {
                Set<Position> filteredPositions = filterPositions(subset, unknownPositions);
                if (filteredPositions.isEmpty()) {
                    continue;
                }

                Set<Position> positions = filteredPositions;
                // The move records the configured subsetSize and mode, not searchSize, alongside
                // the subset's positions.
                SubsetMove move = new SubsetMove(unit, subsetSize, naked, subset.getValues(), positions, subset.getPositions());
                addMove(move);
            }
        }

        private Set<Position> getUnknownPositions(Cage unit) {
            return unit.stream().filter(pos -> isUnknown(pos)).collect(Collectors.toSet());
        }

        private Set<Position> filterPositions(Subset subset, Set<Position> unknownPositions) {
            CandidateSet candidates = subset.getValues();
            SortedSet<Position> positions = subset.getPositions();

            return unknownPositions.stream()
                    .filter(pos -> isOutside(positions, pos))
                    .filter(pos -> hasCandidates(candidates, pos))
                    .collect(Collectors.toSet());
        }

        private boolean isUnknown(Position position) {
            return !board.getCell(position).hasValue();
        }

        private static boolean isOutside(SortedSet<Position> positions, Position position) {
            return !positions.contains(position);
        }

        private boolean hasCandidates(CandidateSet candidates, Position position) {
            Board.Cell cell = board.getCell(position);
            // A target must hold every value of the subset; a cell holding only some of them is
            // not included.
            return cell.getCandidateSet().containsAll(candidates);
        }

        @Override
        public void search() {
            for (Cage unit : board.getAllRegions()) {
                if (unit.unique) {
                    searchUnit(unit);
                }
            }
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "SubsetStrategy{" +
                "subsetSize=" + subsetSize +
                ", naked=" + naked +
                '}';
    }
}

/*
 * Finds pointing and claiming eliminations: a value kept out of one unit's own cells must lie in
 * the cells shared with a second unit, so it is removed from the second unit's own cells. search
 * visits deduction pairs with at least two cells and calls addMoves in both directions. A move
 * counts as pointing when the target is a row, column or progression and the shared cells are not
 * spread out. The configured mode keeps only pointing moves, only claiming moves, or both.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.UnitPair;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

public class IntersectionStrategy implements Strategy {

    public enum IntersectionMode {
        POINTING,
        CLAIMING,
        ANY,
    }

    private final IntersectionMode mode;

    public IntersectionStrategy(IntersectionMode mode) {
        this.mode = mode;
    }

    private static boolean hasMultipleCells(UnitPair pair) {
        return pair.count() >= 2;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new IntersectionSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return board.getDeductions().stream().anyMatch(IntersectionStrategy::hasMultipleCells);
    }

    @Override
    public String toString() {
        return "IntersectionStrategy{" +
                "mode=" + mode +
                '}';
    }

    private final class IntersectionSearch extends MoveSearch {

        IntersectionSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private boolean hasLinkedShape(Cage unit) {
            // Progressions are tested in both directions, passing true and then false.
            return unit.isRow() || unit.isColumn() || unit.isProgression(true) || unit.isProgression(false);
        }

        // True if two consecutive positions are not adjacent (including diagonally)
        private boolean isSpread(SortedSet<Position> positions) {
            Position lastPosition = null;
            for (Position position : positions) {
                if (lastPosition != null) {
                    if (Math.abs(position.column - lastPosition.column) > 1 || Math.abs(position.row - lastPosition.row) > 1) {
                        return true;
                    }
                }
                lastPosition = position;
            }
            return false;
        }

        /**
         * A non-unique unit may repeat digits, so it rejects the value when any still-available
         * combination uses it more than once.
         */
        private boolean isCandidateFor(Cage unit, int value, Position p) {
            if (!board.getCell(p).hasCandidate(value)) {
                return false;
            }

            if (unit.unique) {
                return true;
            }

            for (Digit digits : board.getAvailable(unit)) {
                if (digits.countOf(value) > 1) {
                    return false;
                }
            }

            return true;
        }

        private Set<Position> candidatesFor(int value, Cage unit, Set<Position> positions) {
            Set<Position> candidates = new HashSet<>();
            for (Position position : positions) {
                if (isCandidateFor(unit, value, position)) {
                    candidates.add(position);
                }
            }
            return candidates;
        }

        private boolean holdsValue(int value, Position position) {
            return board.getCell(position).hasCandidate(value);
        }

        private void addMoves(Cage source, Cage target,
                              Set<Position> sourcePositions, Set<Position> targetPositions,
                              SortedSet<Position> combinedPositions) {

            if (targetPositions.isEmpty()) {
                return;
            }

            // If any source cell reports isEmpty, the pair is skipped in this direction.
            for (Position position : source) {
                if (board.getCell(position).isEmpty()) {
                    return;
                }
            }

            // isSpread compares only neighbours in sorted order, so a gap of more than one row or
            // column between any two consecutive shared cells makes the move claiming.
            boolean pointing = hasLinkedShape(target) && !isSpread(combinedPositions);

            if (mode == IntersectionMode.POINTING && !pointing) {
                return;
            }

            if (mode == IntersectionMode.CLAIMING && pointing) {
                return;
            }

            nextValue:
            for (int value : board.getDisallowed(source)) {
                for (Position position : sourcePositions) {
                    if (board.getCell(position).hasCandidate(value)) {
                        continue nextValue;
                    }
                }

                Set<Position> candidates = candidatesFor(value, target, targetPositions);
                if (candidates.isEmpty()) {
                    continue;
                }

                // A value that exactly one shared cell can hold is skipped.
                if (combinedPositions.stream().filter(candidate -> holdsValue(value, candidate)).count() == 1) {
                    continue;
                }

                addMove(new IntersectionMove(pointing, source, target, candidates, value));
            }
        }

        @Override
        public void search() {
            for (UnitPair pair : board.getDeductions()) {
                if (pair.count() < 2) {
                    continue;
                }

                addMoves(pair.unit1, pair.unit2, pair.only1, pair.only2, pair.shared);
                addMoves(pair.unit2, pair.unit1, pair.only2, pair.only1, pair.shared);
            }
        }
    }

    public static final class IntersectionMove extends RemoveCandidateMove {

        private final boolean pointing;
        private final Cage unit1;
        private final Cage unit2;

        IntersectionMove(boolean pointing, Cage unit1, Cage unit2, Set<Position> positions, int candidate) {
            super(positions, candidate);
            this.pointing = pointing;
            this.unit1 = unit1;
            this.unit2 = unit2;
        }

        public Cage getUnit1() {
            return unit1;
        }

        public Cage getUnit2() {
            return unit2;
        }

        public boolean isPointing() {
            return pointing;
        }

        @Override
        public String toString() {
            return "IntersectionMove{" +
                    "unit1=" + unit1 +
                    ", unit2=" + unit2 +
                    ", positions=" + positions +
                    ", candidate=" + candidate +
                    ", pointing=" + pointing +
                    '}';
        }
    }
}

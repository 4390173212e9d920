/*
 * Looks for units that have exactly two open cells, where one cell has no candidates and the other
 * has some. It fills the bare cell with the partner values of the other cell's candidates.
 * `search` walks every region, and `checkUnit` finds the two open cells. `addMoveFor` pairs each
 * candidate with its partner in every partition that holds it, and records a
 * `CorrespondingCandidatesMove` when the result is small enough.
 */
package strategy;

import app.puzzle.Cage;
import app.puzzle.Digit;
import app.puzzle.Board;
import app.puzzle.Board.Cell;
import app.puzzle.SortedIntList;

import com.mimevel.util.Position;

import java.util.Set;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import lombok.Getter;

/**
 * Finds units with exactly two open cells, one without candidates and one with candidates.
 * The empty cell is filled with the values that pair with the other cell's candidates in the
 * unit's partitions, if there are at most {@code size} of them.
 */
public class CorrespondingCandidatesStrategy implements Strategy {

    /**
     * Upper bound on how many derived candidates a move may carry; larger results are dropped.
     */
    private final int size;

    public CorrespondingCandidatesStrategy(int size) {
        this.size = size;
    }

    @Override
    public boolean isApplicable(Board board) {
        // Only boards with at least one cell lacking candidates can yield a move here.
        return board.hasEmptyCells();
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new CorrespondingCandidatesSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "CorrespondingCandidatesStrategy{}";
    }

    private final class CorrespondingCandidatesSearch extends MoveSearch {

        CorrespondingCandidatesSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            for (Cage unit : board.getAllRegions()) {
                checkUnit(unit);
            }
        }

        /**
         * Bails out unless the unit has two open cells, one with no candidates (`first`) and one
         * with candidates (`second`).
         */
        private void checkUnit(Cage unit) {
            SortedIntList placedValues = board.getPlacedValues(unit);
            // Counts open cells as the unit size minus the placed values; for example, 4 cells
            // with 2 placed give 2 open cells.
            if (unit.size() - placedValues.size() != 2) {
                return;
            }
            Position first = null;
            Position second = null;
            for (Position position : unit) {
                Cell cell = board.getCell(position);
                if (cell.hasValue()) {
                    continue;
                }
                // A second candidate-less cell, or a second cell with candidates, returns early,
                // so at most one of each kind passes.
                if (cell.isEmpty()) {
                    if (first != null) {
                        return;
                    }
                    first = position;
                } else {
                    if (second != null) {
                        return;
                    }
                    second = position;
                }
            }
            addMoveFor(unit, first, second);
        }

        /**
         * Example: with partitions {1,4} and {2,3}, a second cell holding {1,3} gives 4 for value
         * 1 and 2 for value 3, so the first cell gets {2,4}.
         */
        private void addMoveFor(Cage unit, Position first, Position second) {
            Set<Digit> digits = EliminationRules.getCandidateSetsOf(board, unit);
            CandidateOps candidates = new CandidateOps();
            for (int value : board.getCell(second).getCandidateSet()) {
                for (Digit digit : digits) {
                    if (digit.contains(value)) {
                        candidates.add(otherValue(digit, value));
                    }
                }
            }
            // A result larger than `size` is not offered.
            if (candidates.size() <= size) {
                addMove(new CorrespondingCandidatesMove(unit, first, candidates));
            }
        }

        /**
         * Picks the element that is not `value`, assuming a two-element digit; for [2,5] and value
         * 5, index 0 holds 2, which differs from 5, so 2 is returned.
         */
        private int otherValue(Digit digit, int value) {
            return digit.get(digit.get(0) == value ? 1 : 0);
        }
    }

    @Getter
    public static final class CorrespondingCandidatesMove extends FillCandidatesMove {

        private final Cage unit;

        CorrespondingCandidatesMove(Cage unit, Position position, CandidateSet candidates) {
            super(position, candidates);
            this.unit = unit;
        }

        public Position getPosition() {
            return positions.first();
        }

        @Override
        public String toString() {
            return "CorrespondingCandidatesMove{unit=" + unit + ", position=" + positions.first()
                    + ", candidates=" + candidates + "}";
        }
    }
}

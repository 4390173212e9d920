/*
 * Looks at complete regions where the distinct placed values plus the disallowed digits count
 * exactly one per cell. In such a region it finds a subset among the other unsolved cells and
 * works out which disallowed digits neither the subset nor the placed values account for. If the
 * unsolved cells outside the subset match those digits in number, and each is blank or already
 * within them, it reports a CompleteUnitMove filling those digits in. AssertionError and
 * IllegalStateException checks guard the counting rules between placed, subset and remaining
 * digits.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

public class CompleteUnitStrategy implements Strategy {
    /**
     * Bound used three ways: on blank cells per unit, on digits a move may fill in, and in
     * isApplicable against the count of all digits.
     */
    private final int maxNumCandidates;

    public CompleteUnitStrategy(int maxNumCandidates) {
        this.maxNumCandidates = maxNumCandidates;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new CompleteUnitFinder(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        int numDigits = board.getAllDigits().size();
        // Needs a bound below the number of digits and at least one empty cell.
        return maxNumCandidates < numDigits && board.hasEmptyCells();
    }

    @Override
    public String toString() {
        return "CompleteUnitStrategy{maxNumCandidates=" + maxNumCandidates + "}";
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    public static final class CompleteUnitMove extends FillCandidatesMove {
        private final Cage unit;

        CompleteUnitMove(Cage unit, Set<Position> positions, CandidateSet candidates) {
            super(positions, candidates);
            this.unit = unit;
        }

        public Cage getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "CompleteUnitMove{unit=" + unit +
                    ", positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    /**
     * Not static, since search reads maxNumCandidates of the enclosing strategy.
     */
    private final class CompleteUnitFinder extends MoveSearch {

        CompleteUnitFinder(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private int countBlanks(Cage unit) {
            return (int) unit.stream().filter(this::isBlank).count();
        }

        private boolean isBlank(Position c) {
            return board.getCell(c).isEmpty();
        }

        private boolean isSolved(Position c) {
            return board.getCell(c).hasValue();
        }

        /**
         * True when the cell has no recorded candidates or all of them lie inside the given set.
         */
        private boolean fitsWithin(CandidateOps candidates, Position c) {
            CandidateSet candidateSet = board.getCell(c).getCandidateSet();

            return candidateSet.isEmpty() || candidateSet.isSubsetOf(candidates);
        }

        @Override
        public void search() {
            unitLoop:
            for (Cage unit : board.getAllRegions()) {
                if (!board.isComplete(unit)) {
                    continue;
                }

                int numBlanks = countBlanks(unit);
                // A unit with no blanks has nothing to fill, and more blanks than maxNumCandidates
                // exceeds the bound.
                if (numBlanks == 0 || numBlanks > maxNumCandidates) {
                    continue;
                }

                int unitSize = unit.size();

                CandidateSet placed = CandidateOps.fromValues(board.getPlacedValues(unit));
                int numPlaced = placed.size();

                CandidateSet disallowed = board.getDisallowed(unit);

                // numPlaced counts distinct values, since placed is a set.
                if (disallowed.size() + numPlaced != unitSize) {
                    // complete set of candidates not found
                    continue;
                }

                // skip the unit if a cell's candidates meet the placed values or go beyond the disallowed ones
                for (Position c : unit) {
                    CandidateSet candidateSet = board.getCell(c).getCandidateSet();

                    if (candidateSet.isEmpty()) {
                        continue;
                    }

                    if (candidateSet.intersects(placed) || !candidateSet.isSubsetOf(disallowed)) {
                        continue unitLoop;
                    }
                }

                // The subset covers the unit's cells that count neither as placed nor as blank.
                // For example, with 9 cells, placed {1,2,3} and 2 blanks, a size-4 subset is
                // sought, say with values {4,5,6,7}.
                Subset leftOver = Subset.findAny(board, unit.positions, unitSize - numPlaced - numBlanks);

                // leftOver values must never meet the already placed values
                if (leftOver.getValues().intersects(placed)) {
                    throw new AssertionError();
                }

                CandidateOps candidates = new CandidateOps(leftOver.getValues());
                candidates.addAll(placed);

                int numLeftOver = candidates.size();
                if (numLeftOver == unitSize) {
                    throw new AssertionError();
                }

                // Continuing the example, candidates is {1..7}, giving 7 of 9 and leaving 2. A gap
                // of exactly one digit, or an empty candidates set, gives no move.
                if (numLeftOver == 0 || unitSize - numLeftOver == 1) {
                    continue;
                }

                // remove is the unaccounted digits: {4..9} minus {1..7} gives {8,9}, and 7 + 2 = 9
                // passes the check below.
                CandidateOps remove = new CandidateOps(disallowed);
                remove.removeAll(candidates);

                int numRemove = remove.size();

                if (numLeftOver + numRemove != unitSize) {
                    throw new AssertionError();
                }

                if (numRemove > maxNumCandidates) {
                    continue;
                }

                // Targets are the unit's cells outside the subset that hold no value; in the
                // example these are the two blanks, matching the two digits {8,9}.
                Set<Position> updatable = new HashSet<>(unit.positions);
                updatable.removeAll(leftOver.getPositions());
                updatable.removeIf(this::isSolved);

                // Every target must have no candidates or only candidates inside remove, else the
                // unit gives no move.
                if (!updatable.stream().allMatch(c -> fitsWithin(remove, c))) {
                    continue;
                }

                if (updatable.size() != numRemove) {
                    throw new IllegalStateException();
                }

                Move move = new CompleteUnitMove(unit, updatable, remove);
                addMove(move);
            }
        }
    }
}

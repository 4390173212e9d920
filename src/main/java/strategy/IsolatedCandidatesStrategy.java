/*
 * Looks for units with exactly two open cells that both have candidates. From each cell's
 * candidates, it removes those that have no partner among the other cell's candidates in the
 * unit's partitions. `search` filters units by open-cell count, and `checkUnit` locates the two
 * cells. `addMoveFor` then runs in both directions, emitting an `IsolatedCandidatesMove` per cell
 * that has something to drop.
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
import lombok.RequiredArgsConstructor;

/**
 * Finds units with exactly two open cells, both having candidates, and derives candidates
 * to remove from one cell from the candidates of the other cell and the unit's partitions.
 */
@RequiredArgsConstructor
public class IsolatedCandidatesStrategy implements Strategy {

    /**
     * Supplies the units to scan; the no-argument constructor uses every region.
     */
    private final UnitSupplier unitSelector;

    public IsolatedCandidatesStrategy() {
        this(Board::getAllRegions);
    }

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new IsolatedCandidatesSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "IsolatedCandidatesStrategy{}";
    }

    private final class IsolatedCandidatesSearch extends MoveSearch {

        IsolatedCandidatesSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        /**
         * Any open cell without candidates aborts the whole unit. Otherwise the first open cell
         * goes to `first` and the last one to `second`.
         */
        private void checkUnit(Cage unit) {
            Position first = null;
            Position second = null;
            for (Position position : unit) {
                Cell cell = board.getCell(position);
                if (cell.hasValue()) {
                    continue;
                }
                if (cell.isEmpty()) {
                    return;
                }
                if (first == null) {
                    first = position;
                } else {
                    second = position;
                }
            }
            // Each direction is checked separately, so a unit can yield up to two moves.
            addMoveFor(unit, first, second);
            addMoveFor(unit, second, first);
        }

        private void addMoveFor(Cage unit, Position first, Position second) {
            Set<Digit> digits = EliminationRules.getCandidateSetsOf(board, unit);
            // A copy, so trimming it leaves the board's cell untouched.
            CandidateOps candidates = board.getCell(first).copyCandidates();
            // For each candidate of the other cell, the partner value from every partition holding
            // it is taken out; what is left has no partner and is removed.
            for (int value : board.getCell(second).getCandidateSet()) {
                for (Digit digit : digits) {
                    if (digit.contains(value)) {
                        candidates.remove(otherValue(digit, value));
                    }
                }
            }
            // No move is added when every candidate has a partner.
            if (!candidates.isEmpty()) {
                addMove(new IsolatedCandidatesMove(unit, first, candidates));
            }
        }

        /**
         * Returns the other element of a two-element digit; for [3,6] and value 3, it returns 6.
         */
        private int otherValue(Digit digit, int value) {
            return digit.get(digit.get(0) == value ? 1 : 0);
        }

        @Override
        public void search() {
            for (Cage unit : unitSelector.getUnits(board)) {
                SortedIntList placedValues = board.getPlacedValues(unit);
                // Only units with exactly two unplaced cells go on to `checkUnit`.
                if (unit.size() - placedValues.size() != 2) {
                    continue;
                }
                checkUnit(unit);
            }
        }
    }

    @Getter
    public static final class IsolatedCandidatesMove extends RemoveCandidatesMove {

        private final Cage unit;

        IsolatedCandidatesMove(Cage unit, Position position, CandidateSet candidates) {
            super(position, candidates);
            this.unit = unit;
        }

        public Position getPosition() {
            return positions.first();
        }

        @Override
        public String toString() {
            return "IsolatedCandidatesMove{unit=" + unit + ", position=" + positions.first()
                    + ", candidates=" + candidates + "}";
        }
    }
}

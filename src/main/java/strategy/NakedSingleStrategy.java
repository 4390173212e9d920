/*
 * Finds empty cells that are left with exactly one possible value and sets it. For each modifiable
 * empty cell, `search` starts from the cell's candidates, or from every digit if it has none. It
 * intersects that set with the allowed values of each region the cell belongs to, and emits a
 * `NakedSingleMove` when one value remains.
 */
package strategy;

import app.puzzle.Cage;
import app.puzzle.Board;
import app.puzzle.Board.Cell;

import com.mimevel.util.Position;

import java.util.Set;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

/**
 * Finds empty cells where, after intersecting the cell's candidates (or all digits if it has
 * none) with the values still allowed in each of its units, exactly one value remains.
 * That value can be filled into the cell.
 */
public class NakedSingleStrategy implements Strategy {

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
        new NakedSingleSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "NakedSingleStrategy{}";
    }

    private static final class NakedSingleSearch extends MoveSearch {

        NakedSingleSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            // Fetched once and reused as the starting set for every cell that has no candidates.
            CandidateSet digits = board.getAllDigits();
            for (Cell cell : board.getModifiableEmptyCells()) {
                // Working copy; narrowing it does not touch the cell.
                CandidateOps candidates = cell.copyCandidates();
                if (candidates.isEmpty()) {
                    // A cell with no candidates is treated as allowing every digit. For example,
                    // digits 1..9 narrowed by regions allowing {3,7} and {7,8} leave {7}.
                    candidates.addAll(digits);
                }
                for (Cage unit : cell.getRegions()) {
                    candidates.retainAll(board.getAllowed(unit));
                }
                // Zero remaining values and two or more remaining values both yield no move.
                if (candidates.size() == 1) {
                    Position position = cell.getPosition();
                    int value = candidates.min();
                    addMove(new NakedSingleMove(position, value));
                }
            }
        }
    }

    public static final class NakedSingleMove extends SetValueMove {

        NakedSingleMove(Position position, int value) {
            super(position, value);
        }

        @Override
        public String toString() {
            return "NakedSingleMove{position=" + position + ", value=" + value + "}";
        }
    }
}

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
    public boolean isApplicable(Board puzzle) {
        return StrategyHelper.isApplicable(this, puzzle);
    }

    @Override
    public Set<Move> findMoves(Board puzzle) {
        return StrategyHelper.findMoves(this, puzzle);
    }

    @Override
    public void run(Board puzzle, MoveFilter filter) {
        new NakedSingleSearch(puzzle, filter).execute();
    }

    @Override
    public String toString() {
        return "NakedSingleStrategy{}";
    }

    private static final class NakedSingleSearch extends MoveSearch {

        NakedSingleSearch(Board puzzle, MoveFilter filter) {
            super(puzzle, filter);
        }

        @Override
        public void search() {
            CandidateSet digits = puzzle.getAllDigits();
            for (Cell cell : puzzle.getModifiableEmptyCells()) {
                CandidateOps candidates = cell.copyCandidates();
                // A cell without candidates starts from all digits, so every value is still
                // possible.
                if (candidates.isEmpty()) {
                    candidates.addAll(digits);
                }
                // Each unit of the cell narrows the set to the values still allowed there.
                for (Cage unit : cell.getRegions()) {
                    candidates.retainAll(puzzle.getAllowed(unit));
                }
                // Zero values left or more than one gives no move.
                if (candidates.size() == 1) {
                    Position position = cell.getPosition();
                    int value = candidates.first();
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

package strategy;

import app.puzzle.Cage;
import puzzle.Puzzle;
import puzzle.Puzzle.Cell;

import com.mimevel.util.Position;

import java.util.Set;

import candidate.CandidateOps;
import candidate.CandidateSet;

/**
 * Finds empty cells where, after intersecting the cell's candidates (or all digits if it has
 * none) with the values still allowed in each of its units, exactly one value remains.
 * That value can be filled into the cell.
 */
public class NakedSingleStrategy implements Strategy {

    @Override
    public boolean isApplicable(Puzzle puzzle) {
        return StrategyHelper.isApplicable(this, puzzle);
    }

    @Override
    public Set<Move> findMoves(Puzzle puzzle) {
        return StrategyHelper.findMoves(this, puzzle);
    }

    @Override
    public void run(Puzzle puzzle, MoveFilter filter) {
        new NakedSingleSearch(puzzle, filter).execute();
    }

    @Override
    public String toString() {
        return "NakedSingleStrategy{}";
    }

    private static final class NakedSingleSearch extends MoveSearch {

        NakedSingleSearch(Puzzle puzzle, MoveFilter filter) {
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

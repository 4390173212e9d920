package strategy;

import app.candidates.CandidateSet;
import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.util.Position;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Excludes the partitions of a cage that share no value with the candidates of one of its cells.
 */
public class ImpossiblePartitionsStrategy implements Strategy {

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new ImpossiblePartitionsSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "ImpossiblePartitionsStrategy{}";
    }

    private static final class ImpossiblePartitionsSearch extends MoveSearch {

        ImpossiblePartitionsSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        protected void search() {
            for (Cage cage : board.getDiagonalRegions()) {
                Set<Digit> impossible = new LinkedHashSet<>();
                for (Position position : cage) {
                    CandidateSet candidates = board.getCell(position).getCandidateSet();
                    if (candidates.isEmpty()) {
                        continue;
                    }
                    for (Digit partition : board.getAvailable(cage)) {
                        if (!partition.intersects(candidates)) {
                            impossible.add(partition);
                        }
                    }
                }
                if (!impossible.isEmpty()) {
                    addMove(new ImpossiblePartitionsMove(cage, impossible));
                }
            }
        }
    }

    public static final class ImpossiblePartitionsMove extends EliminatePartitionsMove {

        ImpossiblePartitionsMove(Cage unit, Set<Digit> partitions) {
            super(unit, partitions);
        }

        public Set<Digit> getImpossibleDigits() {
            return getPartitions();
        }

        @Override
        public String toString() {
            return "ImpossiblePartitionsMove{unit=" + getUnit() + ", partitions=" + getPartitions() + "}";
        }
    }
}

/*
 * Finds empty cells that have a listed restriction on a side. For each such side it computes the
 * values the cell can take given its neighbour across that restriction. If there are at most
 * maxCandidates of these values, it reports a move filling the cell with exactly those values.
 * Each matching side is tried on its own, so one cell can yield one move per direction. The search
 * class is an inner class so it can read maxCandidates and the restriction set.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.KropkiType;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.Set;

public class RestrictionFillEmptyStrategy implements Strategy {

    private final int maxCandidates;
    private final Set<KropkiType> restrictions;

    public RestrictionFillEmptyStrategy(int maxCandidates, Set<KropkiType> restrictions) {
        if (restrictions.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.maxCandidates = maxCandidates;
        this.restrictions = restrictions;
    }

    @Override
    public void search(Board board, final MoveFilter filter) {
        new RestrictionFillEmptySearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.touchesAny(board, restrictions);
    }

    public static final class RestrictionFillEmptyMove extends FillCandidatesMove {

        private final Set<KropkiType> restrictions;
        private final Direction direction;

        public RestrictionFillEmptyMove(Set<KropkiType> restrictions, Position position, Direction direction, CandidateSet candidates) {
            super(position, candidates);
            this.restrictions = restrictions;
            this.direction = direction;
        }

        public Direction getDirection() {
            return direction;
        }

        public Position getPosition() {
            return positions.first();
        }

        @Override
        public String toString() {
            return "RestrictionFillEmptyMove{" +
                    "position=" + positions.first() +
                    ", candidates=" + candidates +
                    ", restrictions=" + restrictions +
                    ", direction=" + direction +
                    '}';
        }
    }

    private final class RestrictionFillEmptySearch extends MoveSearch {

        RestrictionFillEmptySearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private void tryMove(Board.Cell cell, Direction direction) {
            CandidateSet candidates = getCandidatesInDirection(cell, direction);
            // An empty result also passes this test, because its size of 0 never exceeds
            // maxCandidates.
            if (candidates.size() <= maxCandidates) {
                addMove(new RestrictionFillEmptyMove(restrictions, cell.getPosition(), direction, candidates));
            }
        }

        /**
         * There are three cases. A solved neighbour gives the values allowed next to its value. An
         * unsolved neighbour gives the union over each of its candidates. A neighbour with no
         * candidates gives all digits.
         */
        private CandidateSet getCandidatesInDirection(Board.Cell cell, Direction direction) {
            Board.Cell neighbour = cell.getNeighbour(direction);
            if (neighbour.hasValue()) {
                return cell.getNeighbourCandidates(direction, neighbour.getValue());
            } else if (neighbour.getCandidateSet().size() > 0) {
                CandidateOps candidates = new CandidateOps();
                for (Integer neighbourCandidate : neighbour.getCandidateSet()) {
                    // For neighbour candidates {2, 5}, the result is the union of
                    // getNeighbourCandidates for 2 and getNeighbourCandidates for 5.
                    candidates.addAll(cell.getNeighbourCandidates(direction, neighbourCandidate));
                }
                return candidates;
            } else {
                // This case yields a move only when maxCandidates is at least the board's digit
                // count.
                return board.getAllDigits();
            }
        }

        @Override
        public void search() {
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                if (cell.hasValue()) {
                    continue;
                }

                for (Direction direction : Direction.all()) {
                    KropkiType type = cell.getRestriction(direction);
                    if (restrictions.contains(type)) {
                        tryMove(cell, direction);
                    }
                }
            }
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "RestrictionFillEmptyStrategy{" +
                "restrictions=" + restrictions +
                '}';
    }
}

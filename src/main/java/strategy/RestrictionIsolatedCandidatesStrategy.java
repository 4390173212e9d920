/*
 * For each modifiable empty cell and each side carrying a listed restriction, removes the cell's
 * candidates that no value of the neighbour can match across that restriction. The neighbour's
 * options are its value if it has one, otherwise its candidates. For every cell candidate, the
 * search asks the neighbour which values it would allow back toward the cell. It keeps the
 * candidate only if one of those values is still possible there. Each side with eliminations gives
 * its own move.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.KropkiType;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.Set;

/**
 * For an open cell next to a listed restriction, removes each candidate for which the neighbour's
 * candidates hold no value that the neighbour would need across that restriction.
 */
public class RestrictionIsolatedCandidatesStrategy implements Strategy {
    private final Set<KropkiType> restrictions;

    public RestrictionIsolatedCandidatesStrategy(Set<KropkiType> restrictions) {
        if (restrictions.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.restrictions = restrictions;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new IsolatedCandidatesSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.touchesAny(board, restrictions);
    }

    private final class IsolatedCandidatesSearch extends MoveSearch {

        private final CandidateSet allCandidates;

        IsolatedCandidatesSearch(Board board, MoveFilter filter) {
            super(board, filter);
            this.allCandidates = board.getAllDigits();
        }

        private void checkDirection(Board.Cell cell, Direction direction) {
            KropkiType type = cell.getRestriction(direction);
            if (!restrictions.contains(type)) {
                return;
            }

            CandidateSet candidates = getIsolatedCandidates(cell, direction);
            if (candidates.isEmpty()) {
                return;
            }

            Position position = cell.getPosition();
            // The direction is kept on the move, so it can report which side caused the removal.
            addMove(new RestrictionIsolatedCandidatesMove(position, direction, candidates));
        }

        private CandidateSet getIsolatedCandidates(Board.Cell cell, Direction direction) {
            CandidateSet neighbourCandidates;
            Board.Cell neighbour = cell.getNeighbour(direction);
            if (neighbour.hasValue()) {
                neighbourCandidates = CandidateOps.singleton(neighbour.getValue());
            } else {
                neighbourCandidates = neighbour.getCandidateSet();
            }

            // A neighbour with no value and no candidates gives nothing to test against, so
            // nothing is removed from that side.
            if (neighbourCandidates.isEmpty()) {
                return CandidateSet.EMPTY;
            }

            // The lookup runs from the neighbour's side, so the direction is reversed. For
            // example, the cell holds {1, 4} and the neighbour holds {2}. If the lookup returns
            // {2} for 1 but {3, 5} for 4, only 4 is returned for removal.
            Direction opposite = direction.opposite();
            CandidateOps candidates = new CandidateOps();
            for (int candidate : cell.getCandidateSet()) {
                // A candidate is removed when no value that the neighbour would need is among the
                // neighbour's candidates.
                if (!neighbourCandidates.intersects(neighbour.getNeighbourCandidates(opposite, candidate))) {
                    candidates.add(candidate);
                }
            }
            return candidates;
        }

        @Override
        public void search() {
            // Sides are checked independently, so one cell can receive several moves, one per
            // restricted side.
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                for (Direction direction : Direction.all()) {
                    checkDirection(cell, direction);
                }
            }
        }
    }

    public final static class RestrictionIsolatedCandidatesMove extends RemoveCandidatesMove {

        private final Direction direction;

        public RestrictionIsolatedCandidatesMove(Position position, Direction direction, CandidateSet candidates) {
            super(position, candidates);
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
            return "RestrictionIsolatedCandidatesMove{" +
                    "position=" + positions.first() +
                    ", direction=" + direction +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "RestrictionIsolatedCandidatesStrategy{" +
                "restrictions=" + restrictions +
                '}';
    }
}

/*
 * Removes candidates from an empty modifiable cell that sits between two neighbours on one axis,
 * when both of those connections carry a restriction from the configured set. For each candidate,
 * both neighbours are asked for their neighbour candidates. The candidate qualifies when both
 * return the same set of exactly one value. Each cell is checked horizontally and vertically, and
 * every axis that yields candidates produces its own RemoveCandidatesMove.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.KropkiType;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.Set;

import app.candidates.CandidateOps;

public class RestrictionSurroundedCandidateStrategy implements Strategy {

    private final Set<KropkiType> restrictions;

    public RestrictionSurroundedCandidateStrategy(Set<KropkiType> restrictions) {
        // An empty restriction set could never match, so it is rejected up front.
        if (restrictions.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.restrictions = restrictions;
    }

    @Override
    public void search(Board board, MoveFilter moveFilter) {
        new RestrictionSurroundedCandidateSearch(board, moveFilter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        // Requires restrictions in the variant and EliminationRules.touchesAny to report a match
        // against the configured set.
        return board.getVariant().hasRestrictions() && EliminationRules.touchesAny(board, restrictions);
    }

    @Override
    public String toString() {
        return "RestrictionSurroundedCandidateStrategy{restrictions=" + restrictions + "}";
    }

    private final class RestrictionSurroundedCandidateSearch extends MoveSearch {

        RestrictionSurroundedCandidateSearch(Board board, MoveFilter moveFilter) {
            super(board, moveFilter);
        }

        @Override
        public void search() {
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                // Only RIGHT and DOWN are scanned; each call looks at the neighbour in that
                // direction and the opposite one, so the two calls cover the horizontal and the
                // vertical pair without repeating.
                searchDirection(cell, Direction.RIGHT);
                searchDirection(cell, Direction.DOWN);
            }
        }

        private void searchDirection(Board.Cell cell, Direction direction) {
            // otherCell1 lies in direction and otherCell2 opposite; each restriction is read from
            // the neighbour's side that faces back toward this cell.
            var otherCell1 = cell.getNeighbour(direction);
            var oppositeDirection = direction.opposite();
            var otherCell2 = cell.getNeighbour(oppositeDirection);

            if (!isInRestrictions(otherCell1, oppositeDirection)) {
                return;
            }

            if (!isInRestrictions(otherCell2, direction)) {
                return;
            }

            var candidates = new CandidateOps();
            for (int candidate : cell.getCandidateSet()) {
                var candidateNeighbours = otherCell1.getNeighbourCandidates(oppositeDirection, candidate);
                // Example: candidate 4 is kept for removal if both neighbours return {5}; it is
                // skipped if they return {3} and {5}, or if the first returns two values.
                if (candidateNeighbours.size() != 1) {
                    continue;
                }

                var candidateNeighbours2 = otherCell2.getNeighbourCandidates(direction, candidate);
                // Since the first set holds exactly one value, equality means the second neighbour
                // yields that same single value.
                if (!candidateNeighbours.equals(candidateNeighbours2)) {
                    continue;
                }

                candidates.add(candidate);
            }

            // No move is added when nothing qualifies, so a cell can yield zero, one or two moves.
            if (!candidates.isEmpty()) {
                addMove(new RestrictionSurroundedCandidateMove(cell.getPosition(), direction, candidates));
            }
        }

        private boolean isInRestrictions(Board.Cell cell, Direction direction) {
            // True only when the restriction on that side of the neighbour is one of the
            // configured types.
            return restrictions.contains(cell.getRestriction(direction));
        }

    }

    /**
     * The superclass receives one cell, which getPosition and toString read back as
     * positions.first(); direction tells which axis produced the removal.
     */
    public static final class RestrictionSurroundedCandidateMove extends RemoveCandidatesMove {
        private final Direction direction;

        public RestrictionSurroundedCandidateMove(Position cell, Direction direction, CandidateOps candidates) {
            super(cell, candidates);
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
            return "RestrictionSurroundedCandidateMove{position=" + positions.first()
                    + ", direction=" + direction
                    + ", candidates=" + candidates + "}";
        }
    }
}

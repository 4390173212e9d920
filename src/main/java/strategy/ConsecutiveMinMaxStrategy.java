/*
 * Finds modifiable empty cells that have a KROPKI_CONSECUTIVE restriction on both horizontal sides
 * or on both vertical sides and that still hold both the board's minimum and maximum value, and
 * emits a move removing those two values there. Each search call builds a ConsecutiveMinMaxSearch,
 * which computes the two-value set once and reports each matching cell through addMove. Moves of
 * this type with equal candidate sets can merge into one move over the union of their positions.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.KropkiType;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

/**
 * Targets empty cells lying between two consecutive markers on one axis. The removed candidates
 * are the board's minimum and maximum values.
 */
public class ConsecutiveMinMaxStrategy implements Strategy {

    @Override
    public void search(Board board, MoveFilter filter) {
        new ConsecutiveMinMaxSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        // Both conditions must hold: the variant must have restrictions and the board must carry
        // at least one KROPKI_CONSECUTIVE marker, so boards without such markers skip the search.
        return board.getVariant().hasRestrictions() && EliminationRules.touches(board, KropkiType.KROPKI_CONSECUTIVE);
    }

    private static final class ConsecutiveMinMaxSearch extends MoveSearch {

        private final CandidateSet restrictionCandidates;

        ConsecutiveMinMaxSearch(Board board, MoveFilter filter) {
            super(board, filter);
            // Built once per search; on a board whose minimum is 1 and maximum is 9 this set is
            // {1, 9}.
            this.restrictionCandidates = CandidateOps.union(CandidateOps.singleton(board.getMinValue()), CandidateOps.singleton(board.getMaxValue()));
        }

        private boolean isConsecutivePair(Board.Cell cell) {
            // Evaluates as (LEFT and RIGHT) or (UP and DOWN), so one marker on each axis, such as
            // LEFT and UP, does not qualify.
            return (isConsecutiveIn(cell, Direction.LEFT)) && isConsecutiveIn(cell, Direction.RIGHT)
                    || (isConsecutiveIn(cell, Direction.UP) && isConsecutiveIn(cell, Direction.DOWN));
        }

        private boolean isConsecutiveIn(Board.Cell cell, Direction direction) {
            return cell.getRestriction(direction) == KropkiType.KROPKI_CONSECUTIVE;
        }

        @Override
        public void search() {
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                // The cell must still hold both the minimum and the maximum, or it is skipped.
                if (!cell.getCandidateSet().containsAll(restrictionCandidates)) {
                    continue;
                }
                if (!isConsecutivePair(cell)) {
                    continue;
                }

                // Because the containsAll check above passed, the set retained below always equals
                // restrictionCandidates.
                CandidateOps candidates = cell.copyCandidates();
                // Only the cell's own candidates among the minimum and maximum are removed.
                candidates.retainAll(restrictionCandidates);
                Position position = cell.getPosition();
                addMove(new ConsecutiveMinMaxMove(position, candidates));
            }
        }
    }

    public static final class ConsecutiveMinMaxMove extends RemoveCandidatesMove {

        public ConsecutiveMinMaxMove(Position position, CandidateOps candidates) {
            super(position, candidates);
        }

        private ConsecutiveMinMaxMove(Set<Position> positions, CandidateSet candidates) {
            super(positions, candidates);
        }

        @Override
        public Move combine(Move nextMove) {
            // Returning null means the two moves cannot merge: either the other move is of another
            // type or, below, its candidate set differs.
            if (!(nextMove instanceof ConsecutiveMinMaxMove)) {
                return null;
            }

            ConsecutiveMinMaxMove consecutiveMinMaxMove = (ConsecutiveMinMaxMove)nextMove;
            if (!candidates.equals(consecutiveMinMaxMove.candidates)) {
                return null;
            }

            // The positions are copied into a new set first, so neither source move changes, and
            // positions the two moves share collapse into one entry.
            Set<Position> newPositions = new HashSet<>(positions);
            newPositions.addAll(consecutiveMinMaxMove.positions);
            return new ConsecutiveMinMaxMove(newPositions, candidates);
        }

        @Override
        public String toString() {
            return "RestrictionConsecutiveMinMaxMove{" +
                    "positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "RestrictionConsecutiveMinMaxStrategy{}";
    }
}

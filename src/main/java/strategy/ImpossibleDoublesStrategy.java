/*
 * Removes candidates from empty cells that have a KROPKI_DOUBLE restriction on any side. The
 * candidates removed are the cell's own values that fall in the set KROPKI_DOUBLE.closure computes
 * over the board's digits. That set is computed once per search. Every modifiable empty cell is
 * then checked in every direction, with one move per matching side. Moves of this type with equal
 * candidate sets merge into one move over the union of their positions.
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

public class ImpossibleDoublesStrategy implements Strategy {

    @Override
    public void search(Board board, MoveFilter filter) {
        new ImpossibleDoublesSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.touches(board, KropkiType.KROPKI_DOUBLE);
    }

    private static final class ImpossibleDoublesSearch extends MoveSearch {

        private final CandidateSet doubleCandidates;

        ImpossibleDoublesSearch(Board board, MoveFilter filter) {
            super(board, filter);

            CandidateSet allDigits = board.getAllDigits();
            // Computed once from all digits rather than per cell, since it does not depend on any
            // cell.
            this.doubleCandidates = KropkiType.KROPKI_DOUBLE.closure(allDigits);
        }

        private void checkDirection(Board.Cell cell, Direction direction) {
            KropkiType type = cell.getRestriction(direction);
            if (type != KropkiType.KROPKI_DOUBLE) {
                return;
            }

            // Only the cell's own candidates that are in the closure are removed, and an empty
            // overlap produces no move.
            CandidateOps candidates = CandidateOps.intersect(cell.getCandidateSet(), doubleCandidates);
            if (candidates.isEmpty()) {
                return;
            }

            Position position = cell.getPosition();
            addMove(new ImpossibleDoublesMove(position, candidates));
        }

        @Override
        public void search() {
            // A cell with two KROPKI_DOUBLE sides is reported twice, with the same position and
            // candidates.
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                for (Direction direction : Direction.all()) {
                    checkDirection(cell, direction);
                }
            }
        }
    }

    public final static class ImpossibleDoublesMove extends RemoveCandidatesMove {

        public ImpossibleDoublesMove(Position position, CandidateOps candidates) {
            super(position, candidates);
        }

        private ImpossibleDoublesMove(Set<Position> positions, CandidateSet candidates) {
            super(positions, candidates);
        }

        @Override
        public Move combine(Move nextMove) {
            // Returning null means the moves cannot merge: either the other move is of another
            // type or, below, the candidate sets differ. Equal sets at two positions become one
            // move covering both.
            if (!(nextMove instanceof ImpossibleDoublesMove)) {
                return null;
            }

            ImpossibleDoublesMove impossibleDoublesMove = (ImpossibleDoublesMove)nextMove;
            if (!candidates.equals(impossibleDoublesMove.candidates)) {
                return null;
            }

            Set<Position> newPositions = new HashSet<>(positions);
            newPositions.addAll(impossibleDoublesMove.positions);
            return new ImpossibleDoublesMove(newPositions, candidates);
        }

        @Override
        public String toString() {
            return "RestrictionImpossibleDoublesMove{" +
                    "positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "RestrictionImpossibleDoublesStrategy{}";
    }
}

/*
 * Sets a modifiable empty cell's value when two conditions hold: a neighbour across a listed
 * restriction already has a value, and that value leaves exactly one possible value for the cell.
 * Every side of every such cell is checked separately, so the same cell may be reported from more
 * than one side.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.KropkiType;

import app.candidates.CandidateSet;

import com.mimevel.util.Direction;
import com.mimevel.util.Position;

import java.util.Set;

public class RestrictionSingleStrategy implements Strategy {

    private final Set<KropkiType> restrictions;

    public RestrictionSingleStrategy(Set<KropkiType> restrictions) {
        if (restrictions.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.restrictions = restrictions;
    }

    @Override
    public void search(Board board, final MoveFilter filter) {
        new RestrictionSingleSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return EliminationRules.touchesAny(board, restrictions);
    }

    public static class RestrictionSingleMove extends SetValueMove {

        private final Direction direction;

        RestrictionSingleMove(Position position, Direction direction, int value) {
            super(position, value);
            this.direction = direction;
        }

        public Direction getDirection() {
            return direction;
        }

        @Override
        public String toString() {
            return "RestrictionSingleMove{" +
                    "position=" + position +
                    ", direction=" + direction +
                    ", value=" + value +
                    '}';
        }
    }

    private final class RestrictionSingleSearch extends MoveSearch {

        RestrictionSingleSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                for (Direction direction : Direction.all()) {
                    KropkiType type = cell.getRestriction(direction);
                    if (!restrictions.contains(type)) {
                        continue;
                    }

                    Board.Cell neighbour = cell.getNeighbour(direction);
                    // Only a solved neighbour is used; unsolved neighbours are skipped, whatever
                    // their candidates.
                    if (!neighbour.hasValue()) {
                        continue;
                    }

                    CandidateSet candidates = cell.getNeighbourCandidates(direction, neighbour.getValue());
                    // Zero possible values, or two or more, give no move. If the neighbour's value
                    // is 4 and only {5} is possible, the cell is set to 5.
                    if (candidates.size() != 1) {
                        continue;
                    }

                    // Since the set has exactly one element, min() just extracts that element.
                    int candidate = candidates.min();

                    Position position = cell.getPosition();
                    // The direction is kept on the move to tell which neighbour forced the value.
                    addMove(new RestrictionSingleMove(position, direction, candidate));
                }
            }
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "RestrictionSingleStrategy{" +
                "restrictions=" + restrictions +
                '}';
    }
}

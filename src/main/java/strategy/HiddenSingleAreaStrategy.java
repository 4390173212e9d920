/*
 * Finds hidden singles in box regions. For each digit and each unique box region, a value that
 * appears as a candidate in exactly one cell becomes a move setting that cell to the value. The
 * search runs on a copy of the board. Before any digit is checked, the copy's empty cells are
 * filled with candidates and then updated with each cell's extra candidates.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.Position;

import java.util.HashSet;
import java.util.Set;

public class HiddenSingleAreaStrategy implements Strategy {

    @Override
    public void search(Board board, MoveFilter filter) {
        new HiddenSingleAreaSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        return !board.getBoxRegions().isEmpty();
    }

    public static final class HiddenSingleAreaMove extends SetValueMove {

        private final Cage unit;

        HiddenSingleAreaMove(Cage unit, Position position, int value) {
            super(position, value);
            this.unit = unit;
        }

        public Cage getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "HiddenSingleAreaMove{" +
                    "unit=" + unit +
                    ", position=" + position +
                    ", value=" + value +
                    '}';
        }
    }

    private static final class HiddenSingleAreaSearch extends MoveSearch {

        HiddenSingleAreaSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private void checkValue(Board board, int value) {
            for (Cage unit : board.getBoxRegions()) {
                if (!unit.unique) {
                    continue;
                }

                Set<Position> positions = new HashSet<>();
                for (Position pos : unit) {
                    Board.Cell cell = board.getCell(pos);
                    if (cell.getCandidateSet().contains(value)) {
                        positions.add(pos);
                    }
                }

                // When no cell holds the value, or two or more do, there is no move; if value 5 is
                // a candidate at only one position, that position is set to 5.
                if (positions.size() == 1) {
                    Position position = positions.iterator().next();
                    addMove(new HiddenSingleAreaMove(unit, position, value));
                }
            }
        }

        @Override
        public void search() {
            Board copy = new Board(board);
            // The copy is fully prepared before the digit loop, so every checkValue call sees the
            // same candidate sets.
            copy.fillEmptyCandidates();
            copy.applyUpdates(Board.Cell::getExtraCandidates);

            for (int value : copy.getAllDigits()) {
                checkValue(copy, value);
            }
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "HiddenSingleAreaStrategy{}";
    }
}

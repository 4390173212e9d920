package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.util.Position;

/**
 * Finds cages with one available partition whose value has a single open cell left: every other
 * open cell of the cage lies in one unique unit that already holds the value.
 */
public class CagedSingleStrategy implements Strategy {

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new CagedSingleSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "CagedSingleStrategy{}";
    }

    private static final class CagedSingleSearch extends MoveSearch {

        CagedSingleSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        protected void search() {
            for (Cage cage : board.getDiagonalRegions()) {
                if (!cage.unique || board.getAvailable(cage).size() != 1) {
                    continue;
                }
                Digit partition = board.getAvailable(cage).get(0);
                for (int value : partition) {
                    if (!board.getPlacedValues(cage).contains(value)) {
                        checkValue(cage, value);
                    }
                }
            }
        }

        private void checkValue(Cage cage, int value) {
            for (Position position : cage) {
                for (Cage other : board.getCell(position).getRegions()) {
                    if (other.equals(cage) || !other.unique || !holds(other, value)) {
                        continue;
                    }
                    Position free = null;
                    int freeCount = 0;
                    for (Position p : cage) {
                        if (!board.getCell(p).hasValue() && !other.contains(p)) {
                            free = p;
                            freeCount++;
                        }
                    }
                    if (freeCount == 1) {
                        addMove(new CagedSingleMove(cage, other, free, value));
                        return;
                    }
                }
            }
        }

        private boolean holds(Cage unit, int value) {
            for (Position position : unit) {
                if (board.getCell(position).getValue() == value) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class CagedSingleMove extends SetValueMove {
        private final Cage cage;
        private final Cage otherUnit;

        CagedSingleMove(Cage cage, Cage otherUnit, Position position, int value) {
            super(position, value);
            this.cage = cage;
            this.otherUnit = otherUnit;
        }

        public Cage getCage() {
            return cage;
        }

        public Cage getOtherUnit() {
            return otherUnit;
        }

        @Override
        public String toString() {
            return "CagedSingleMove{cage=" + cage + ", otherUnit=" + otherUnit + ", position=" + position
                    + ", value=" + value + "}";
        }
    }
}

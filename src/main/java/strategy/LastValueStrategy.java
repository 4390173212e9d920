/*
 * Finds units where one cell is still open and exactly one value is still allowed, and sets that
 * value there. `search` walks the units from `unitSelector`. `hasSingleOpenCell` counts open cells
 * and stops early, `board.getAllowed` supplies the remaining values, and a `LastValueMove` is
 * recorded for the open cell.
 */
package strategy;

import app.puzzle.Cage;
import app.puzzle.Board;

import com.mimevel.util.Position;

import java.util.Set;

import app.candidates.CandidateSet;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Finds units with only one open cell. If exactly one value is still allowed in such a unit,
 * that value is set in the open cell.
 */
@RequiredArgsConstructor
public class LastValueStrategy implements Strategy {

    /**
     * Chooses which units are scanned; the default is every region.
     */
    private final UnitSupplier unitSelector;

    public LastValueStrategy() {
        this(Board::getAllRegions);
    }

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new LastValueSearch(board, filter).execute();
    }

    private final class LastValueSearch extends MoveSearch {

        LastValueSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        public void search() {
            for (Cage unit : unitSelector.getUnits(board)) {
                if (hasSingleOpenCell(unit)) {
                    // Values still permitted in the unit, as reported by the board.
                    CandidateSet candidates = board.getAllowed(unit);
                    if (candidates.size() == 1) {
                        // With exactly one value left, `min()` is that value.
                        int value = candidates.min();
                        // The loop stops at the first open cell, which is the only one, so each
                        // unit adds at most one move.
                        for (Position position : unit) {
                            if (!board.getCell(position).hasValue()) {
                                addMove(new LastValueMove(unit, position, value));
                                break;
                            }
                        }
                    }
                }
            }
        }

        private boolean hasSingleOpenCell(Cage unit) {
            // `limit(2)` stops counting after two open cells, so large units are not fully
            // scanned. A count of 1 means exactly one open cell; 0 or 2 means no move.
            return unit.stream()
                    .filter(this::isOpen)
                    .limit(2)
                    .count() == 1;
        }

        private boolean isOpen(Position position) {
            return !board.getCell(position).hasValue();
        }
    }

    @Getter
    public static final class LastValueMove extends SetValueMove {

        private final Cage unit;

        /**
         * Keeps the unit that justified the value, exposed through the Lombok-generated getter.
         */
        LastValueMove(Cage unit, Position position, int value) {
            super(position, value);
            this.unit = unit;
        }

        @Override
        public String toString() {
            return "LastValueMove{unit=" + unit + ", position=" + position + ", value=" + value + "}";
        }
    }

    @Override
    public String toString() {
        return "LastValueStrategy{}";
    }
}

/*
 * Fills a unit's unknown cells with the unit's allowed candidates when that set is small enough.
 * Units come from the UnitSupplier, which defaults to every region. For each unit the search
 * checks the available count, the allowed candidate set and the unknown cells, then reports a
 * FillPartitionsMove naming the unit, those cells and the candidates. The search class is an inner
 * class because it reads the strategy's unitSupplier and maxNumCandidates.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;

import app.candidates.CandidateSet;

import com.mimevel.util.Position;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A strategy looking for units whose unknown cells have at most maxNumCandidates candidates in total.
 * If such a unit is found, its unknown cells are filled with these candidates.
 */
public class FillPartitionsStrategy implements Strategy {

    private final UnitSupplier unitSupplier;
    private final int maxNumCandidates;

    public FillPartitionsStrategy(int maxNumCandidates) {
        // Uses every region of the board as the units.
        this(Board::getAllRegions, maxNumCandidates);
    }

    public FillPartitionsStrategy(UnitSupplier unitSupplier, int maxNumCandidates) {
        this.unitSupplier = unitSupplier;
        this.maxNumCandidates = maxNumCandidates;
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new FillPartitionsSearch(board, filter).execute();
    }

    @Override
    public boolean isApplicable(Board board) {
        int numDigits = board.getAllDigits().size();
        // A limit above the digit count disables the strategy, for example 10 on a nine-digit
        // board, and so does a board with no empty cells.
        return maxNumCandidates <= numDigits && board.hasEmptyCells();
    }

    public static final class FillPartitionsMove extends FillCandidatesMove {

        private final Cage unit;

        FillPartitionsMove(Cage unit, Set<Position> positions, CandidateSet candidates) {
            super(positions, candidates);
            this.unit = unit;
        }

        public Cage getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return "FillPartitionsMove{" +
                    "unit=" + unit +
                    ", positions=" + positions +
                    ", candidates=" + candidates +
                    '}';
        }
    }

    private final class FillPartitionsSearch extends MoveSearch {

        FillPartitionsSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        private boolean isUnknown(Position position) {
            return !board.getCell(position).hasValue();
        }

        private boolean isFilled(Position position) {
            return board.getCell(position).hasValue();
        }

        @Override
        public void search() {

            for (Cage unit : unitSupplier.getUnits(board)) {
                if (board.getAvailable(unit).size() == 1) {
                    // Skip units with exactly one available value.
                    continue;
                }

                CandidateSet candidates = board.getAllowed(unit);

                int numCandidates = candidates.size();
                // With maxNumCandidates 2, a unit allowing {3, 7} passes, while one allowing {1,
                // 4, 8} is skipped; an empty allowed set never yields a move.
                if (numCandidates == 0 || numCandidates > maxNumCandidates) {
                    continue;
                }

                Set<Position> unknown = unit.stream().filter(this::isUnknown).collect(Collectors.toSet());
                // Every position in unknown lacks a value, so allMatch(isFilled) holds only when
                // the set is empty, that is when the unit has no unknown cells.
                if (unknown.stream().allMatch(this::isFilled)) {
                    // All unknown cells are already filled.
                    continue;
                }

                addMove(new FillPartitionsMove(unit, unknown, candidates));
            }
        }
    }

    @Override
    public Set<Move> findAll(Board board) { return StrategyHelper.findAll(this, board); }

    @Override
    public String toString() {
        return "FillPartitionsStrategy{" +
                "maxNumCandidates=" + maxNumCandidates +
                '}';
    }
}

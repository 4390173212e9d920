/*
 * Removes candidates over a supplied set of cages. For every cell with no value that still has
 * candidates, the candidates outside the set Board.getAllowed gives for the cage become one
 * removal move per cell. The strategy object only chooses the cage supplier, and each search
 * builds a fresh ImpossibleCandidatesSearch. ExtraValuesStrategy reuses that search with the extra
 * regions as its supplier.
 */
package strategy;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;
import app.puzzle.Board;
import app.puzzle.Cage;

import com.mimevel.util.Position;

/**
 * Removes from the cells of a cage the candidates that no available partition of the cage still
 * allows.
 */
public class ImpossibleCandidatesStrategy implements Strategy {

    /**
     * Supplies the cages to scan; the no-argument constructor scans the puzzle's cages.
     */
    private final UnitSupplier unitSupplier;

    public ImpossibleCandidatesStrategy() {
        this(Board::getCages);
    }

    /**
     * Any supplier works here, so the same rule can run over groups of cells other than the cages.
     */
    public ImpossibleCandidatesStrategy(UnitSupplier unitSupplier) {
        this.unitSupplier = unitSupplier;
    }

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new ImpossibleCandidatesSearch(board, filter, unitSupplier).execute();
    }

    @Override
    public String toString() {
        return "ImpossibleCandidatesStrategy{}";
    }

    /**
     * Visible within the package so another strategy can run this scan with its own supplier.
     */
    static final class ImpossibleCandidatesSearch extends MoveSearch {
        private final UnitSupplier units;

        ImpossibleCandidatesSearch(Board board, MoveFilter filter, UnitSupplier units) {
            super(board, filter);
            this.units = units;
        }

        @Override
        protected void search() {
            for (Cage cage : units.getUnits(board)) {
                CandidateSet allowed = board.getAllowed(cage);
                for (Position position : cage) {
                    Board.Cell cell = board.getCell(position);
                    // Placed cells are skipped. So are cells with an empty candidate set, which
                    // have nothing left to remove.
                    if (cell.hasValue() || cell.getCandidateSet().isEmpty()) {
                        continue;
                    }
                    // Example: candidates {1,2,5} against allowed {1,2,3,4} leave {5} to remove.
                    CandidateOps impossible = CandidateOps.subtract(cell.getCandidateSet(), allowed);
                    if (!impossible.isEmpty()) {
                        addMove(new ImpossibleCandidatesMove(cage, position, impossible));
                    }
                }
            }
        }
    }

    public static final class ImpossibleCandidatesMove extends RemoveCandidatesMove {
        private final Cage cage;

        ImpossibleCandidatesMove(Cage cage, Position position, CandidateSet candidates) {
            super(position, candidates);
            this.cage = cage;
        }

        public Cage getCage() {
            return cage;
        }

        @Override
        public String toString() {
            return "ImpossibleCandidatesMove{cage=" + cage + ", positions=" + positions
                    + ", candidates=" + candidates + "}";
        }
    }
}

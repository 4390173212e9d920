/*
 * Scans the board's modifiable empty cells and reports a move placing the value of each cell whose
 * candidate set has size one. The search stops early once the filter declines a move.
 */
package strategy;

import app.puzzle.Board;

/**
 * Finds empty cells whose candidates hold exactly one value; that value goes into the cell.
 */
public class SingleCandidateStrategy implements Strategy {

    @Override
    public boolean isApplicable(Board board) {
        return StrategyHelper.alwaysApplicable(this, board);
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new SingleCandidateSearch(board, filter).execute();
    }

    @Override
    public String toString() {
        return "SingleCandidateStrategy{}";
    }

    private static final class SingleCandidateSearch extends MoveSearch {

        SingleCandidateSearch(Board board, MoveFilter filter) {
            super(board, filter);
        }

        @Override
        protected void search() {
            for (Board.Cell cell : board.getModifiableEmptyCells()) {
                // Cells with no candidates are left alone, and min() of a one-element set is its
                // only value.
                if (cell.getCandidateSet().size() == 1) {
                    addMove(new SingleCandidateMove(cell.getPosition(), cell.getCandidateSet().min()));
                }
            }
        }
    }
}

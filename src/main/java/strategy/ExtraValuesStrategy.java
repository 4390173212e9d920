package strategy;

import app.puzzle.Board;

/**
 * Removes from the cells of the extra regions (diagonals, hyper and asterisk units) the candidates
 * that no available partition of the region still allows.
 */
public class ExtraValuesStrategy implements Strategy {

    @Override
    public boolean isApplicable(Board board) {
        return !board.getExtraRegions().isEmpty();
    }

    @Override
    public void search(Board board, MoveFilter filter) {
        new ImpossibleCandidatesStrategy.ImpossibleCandidatesSearch(board, filter, Board::getExtraRegions).execute();
    }

    @Override
    public String toString() {
        return "ExtraValuesStrategy{}";
    }
}

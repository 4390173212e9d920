package strategy;

import app.puzzle.Board;

/**
 * One run of a strategy over a board: search() reports each move it finds through addMove, and
 * the search ends early once the filter declines a move.
 */
public abstract class MoveSearch {
    protected final Board board;
    private final MoveFilter filter;

    protected MoveSearch(Board board, MoveFilter filter) {
        this.board = board;
        this.filter = filter;
    }

    protected abstract void search();

    public final void execute() {
        try {
            search();
        } catch (StopSearch stop) {
            // the filter wants no more moves
        }
    }

    /**
     * A move that leaves the board as it is is not reported.
     */
    protected final void addMove(Move move) {
        if (move.apply(new Board(board)).equals(board)) {
            return;
        }
        if (!filter.accept(move)) {
            throw new StopSearch();
        }
    }

    private static final class StopSearch extends RuntimeException {
        StopSearch() {
            super(null, null, false, false);
        }
    }
}

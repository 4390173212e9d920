/*
 * Contract for a solving technique: search reports moves to a filter, and isApplicable says
 * whether the technique applies to a board.
 */
package strategy;

import app.puzzle.Board;

import java.util.Set;

public interface Strategy {
    void search(Board board, MoveFilter filter);

    boolean isApplicable(Board board);

    default Set<Move> findAll(Board board) {
        return StrategyHelper.findAll(this, board);
    }
}

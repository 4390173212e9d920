/*
 * Turns the push-style Strategy.search into results. findAll gathers every reported move in a
 * LinkedHashSet, which keeps report order and drops equal moves. findFirst returns whatever move
 * the ValueHolder ends up with, as an Optional.
 */
package strategy;

import app.puzzle.Board;

import com.mimevel.util.ValueHolder;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public final class StrategyHelper {

    public static Optional<Move> findFirst(Strategy strategy, Board board) {
        ValueHolder<Move> holder = new ValueHolder<>();
        strategy.search(board, move -> keepFirst(holder, move));
        return holder.toOptional();
    }

    public static Set<Move> findAll(Strategy strategy, Board board) {
        Set<Move> moves = new LinkedHashSet<>();
        strategy.search(board, move -> collect(moves, move));
        return moves;
    }

    /**
     * Stores the move and answers false, unlike collect, which answers true.
     */
    public static boolean keepFirst(ValueHolder<Move> holder, Move move) {
        holder.set(move);
        return false;
    }

    public static boolean collect(Set<Move> moves, Move move) {
        moves.add(move);
        return true;
    }

    /**
     * Ignores both arguments and answers true.
     */
    public static boolean alwaysApplicable(Strategy strategy, Board board) {
        return true;
    }
}

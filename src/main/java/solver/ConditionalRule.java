package solver;

import app.puzzle.Board;
import strategy.Move;
import strategy.MoveFilter;
import strategy.Strategy;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Limits a rule to boards that satisfy predicate. Only isApplicable checks it; search and findAll
 * pass straight through, so callers must test isApplicable first.
 */
class ConditionalRule implements Strategy {
    private final Predicate<Board> predicate;
    private final Strategy rule;

    public ConditionalRule(Strategy rule, Predicate<Board> predicate) {
        this.rule = rule;
        this.predicate = predicate;
    }

    @Override
    public void search(Board board, MoveFilter moveFilter) {
        this.rule.search(board, moveFilter);
    }

    @Override
    public boolean isApplicable(Board board) {
        // The predicate is tested first; when it is false, the wrapped rule is not asked.
        return this.predicate.test(board) && this.rule.isApplicable(board);
    }

    @Override
    public Set<Move> findAll(Board board) {
        return this.rule.findAll(board);
    }

    @Override
    public String toString() {
        return "Conditional" + this.rule.toString();
    }
}

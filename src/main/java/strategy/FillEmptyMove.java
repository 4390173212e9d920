/*
 * A move that writes a separate candidate set into each of several cells, tagged with the rule
 * categories that produced them. `apply` hands every map entry to
 * `EliminationRules.applyCandidates` on the given board. `combine` merges two moves only when
 * their categories match.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.RuleCategory;

import com.mimevel.util.Position;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.candidates.CandidateSet;

/**
 * The move fills positions on the puzzle grid with candidates derived from the given
 * elimination rule categories.
 */
public final class FillEmptyMove implements Move {

    /**
     * Stored as passed and never copied here, so later changes to the caller's map show through.
     */
    private final Set<RuleCategory> eliminations;
    private final Map<Position, CandidateSet> filled;

    public FillEmptyMove(Set<RuleCategory> eliminations, Map<Position, CandidateSet> filled) {
        this.eliminations = eliminations;
        this.filled = filled;
    }

    @Override
    public Board apply(Board puzzle) {
        // Changes the board in place; entries are applied in the map's own iteration order.
        filled.forEach((position, candidates) -> applyFilled(puzzle, position, candidates));
        return puzzle;
    }

    private static void applyFilled(Board puzzle, Position position, CandidateSet candidates) {
        EliminationRules.applyCandidates(puzzle, position, candidates);
    }

    @Override
    public Move combine(Move move) {
        if (!(move instanceof FillEmptyMove)) {
            return null;
        }
        FillEmptyMove m = (FillEmptyMove) move;
        if (!eliminations.equals(m.eliminations)) {
            return null;
        }
        Map<Position, CandidateSet> filled = new HashMap<>(this.filled);
        filled.putAll(m.filled);
        return new FillEmptyMove(eliminations, filled);
    }

    @Override
    public Set<Position> getPositions() {
        // Live key-set view of the map; `getFilledPositions` returns the same view.
        return filled.keySet();
    }

    public CandidateSet getFilled(Position position) {
        return filled.get(position);
    }

    public Set<RuleCategory> getEliminations() {
        return eliminations;
    }

    public Set<Position> getFilledPositions() {
        return filled.keySet();
    }

    @Override
    public int hashCode() {
        return filled.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FillEmptyMove that = (FillEmptyMove) o;
        return filled.equals(that.filled);
    }

    @Override
    public String toString() {
        return String.format("FillEmptyMove{eliminations=%s, filled=%s}", eliminations, filled);
    }
}

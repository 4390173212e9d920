/*
 * Move that strips given candidates from given cells, tagged with the rule categories behind it.
 * apply passes each map entry to EliminationRules.removeCandidates on the given board and returns
 * that same board, so a removal that contradicts the board throws there. combine merges two such
 * moves that carry equal category sets.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.RuleCategory;

import com.mimevel.util.Position;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.candidates.CandidateSet;

public final class EliminateCandidatesMove implements Move {
    private final Set<RuleCategory> eliminations;
    /**
     * Maps cell position to the candidates to strip; its key set serves as both getPositions and
     * getEliminated.
     */
    private final Map<Position, CandidateSet> eliminated;

    EliminateCandidatesMove(Set<RuleCategory> eliminations, Map<Position, CandidateSet> eliminated) {
        this.eliminations = eliminations;
        this.eliminated = eliminated;
    }

    private static void removeEliminated(Board board, Position cell, CandidateSet candidates) {
        EliminationRules.removeCandidates(board, cell, candidates);
    }

    @Override
    public Board apply(Board board) {
        eliminated.forEach((cell, candidates) -> removeEliminated(board, cell, candidates));
        return board;
    }

    @Override
    public Move combine(Move move) {
        // combine gives null for another move type or a different category set. Otherwise the maps
        // merge, and for a cell present in both, the other move's candidates replace this one's
        // instead of being unioned.
        if (!(move instanceof EliminateCandidatesMove)) {
            return null;
        }

        EliminateCandidatesMove other = (EliminateCandidatesMove) move;

        if (!eliminations.equals(other.eliminations)) {
            return null;
        }

        Map<Position, CandidateSet> map = new HashMap<>(eliminated);
        map.putAll(other.eliminated);
        return new EliminateCandidatesMove(eliminations, map);
    }

    @Override
    public Set<Position> getPositions() {
        return eliminated.keySet();
    }

    public CandidateSet candidatesOf(Position cell) {
        return eliminated.get(cell);
    }

    public Set<RuleCategory> getEliminations() {
        return eliminations;
    }

    public Set<Position> getEliminated() {
        return eliminated.keySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode look only at the eliminated map, so moves with the same removals
        // but different categories compare equal and collapse into one in the set built by
        // StrategyHelper.findAll.
        if (o == null || EliminateCandidatesMove.class != o.getClass()) return false;

        EliminateCandidatesMove that = (EliminateCandidatesMove) o;
        return eliminated.equals(that.eliminated);
    }

    @Override
    public int hashCode() {
        return eliminated.hashCode();
    }

    @Override
    public String toString() {
        return "EliminateCandidatesMove{" +
                "eliminations=" + eliminations +
                ", eliminated=" + eliminated +
                '}';
    }
}

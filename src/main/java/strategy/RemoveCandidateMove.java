/*
 * Base for moves that remove a single candidate value from one or more cells. The positions are
 * kept sorted. `apply` removes the value from each cell through
 * `EliminationRules.removeCandidates`. Equality and hashing use only the value and the positions.
 */
package strategy;

import app.puzzle.Board;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.Set;
import java.util.SortedSet;

import app.candidates.CandidateOps;

import lombok.Getter;

public abstract class RemoveCandidateMove implements Move {

    /**
     * Sorted so that iteration and `first()` follow a fixed order.
     */
    final SortedSet<Position> positions;
    @Getter
    final int candidate;

    @Override
    public Set<Position> getPositions() {
        return positions;
    }

    public SortedSet<Position> getSortedPositions() {
        return positions;
    }

    RemoveCandidateMove(Set<Position> positions, int candidate) {
        // Unlike `FillCandidatesMove`, empty input is not rejected here.
        this.positions = Sets.toSortedSet(positions);
        this.candidate = candidate;
    }

    @Override
    public Board apply(Board puzzle) {
        // The one-element set is built once and shared by every position.
        CandidateOps candidates = CandidateOps.singleton(candidate);
        for (Position position : positions) {
            EliminationRules.removeCandidates(puzzle, position, candidates);
        }
        return puzzle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoveCandidateMove)) {
            return false;
        }
        RemoveCandidateMove that = (RemoveCandidateMove) o;
        if (candidate != that.candidate) {
            return false;
        }
        return positions.equals(that.positions);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as `equals`, so equal moves hash alike.
        return positions.hashCode() * 31 + candidate;
    }

    @Override
    public String toString() {
        return "RemoveCandidateMove{positions=" + positions + ", candidate=" + candidate + "}";
    }

    @Override
    public Move combine(Move move) {
        return MoveCombiner.combine(this, move);
    }
}

/*
 * Base for moves that remove one candidate set from one or more positions. Positions are stored
 * sorted. apply removes the candidates at each position in that order through EliminationRules and
 * returns the same board it was given. Equality depends only on the positions and the candidates.
 */
package strategy;

import app.puzzle.Board;

import app.candidates.CandidateSet;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;

public abstract class RemoveCandidatesMove implements Move {
    final SortedSet<Position> positions;
    final CandidateSet candidates;

    RemoveCandidatesMove(Set<Position> positions, CandidateSet candidates) {
        // Sorted storage keeps iteration, toString and first() in a stable order, whatever order
        // the caller's set had.
        this.positions = Sets.toSortedSet(positions);
        this.candidates = candidates;
    }

    RemoveCandidatesMove(Position position, CandidateSet candidates) {
        this(Collections.singleton(position), candidates);
    }

    @Override
    public Board apply(Board board) {
        for (Position position : positions) {
            EliminationRules.removeCandidates(board, position, candidates);
        }
        return board;
    }

    @Override
    public Set<Position> getPositions() {
        return positions;
    }

    public CandidateSet getCandidates() {
        return candidates;
    }

    public SortedSet<Position> getSortedPositions() {
        return positions;
    }

    @Override
    public boolean equals(Object o) {
        // Any two subclasses with the same positions and candidates compare equal, because the
        // move type is not part of the test; hashCode uses the same two fields, so the two methods
        // stay consistent.
        if (this == o) return true;
        if (!(o instanceof RemoveCandidatesMove)) return false;

        RemoveCandidatesMove other = (RemoveCandidatesMove) o;
        if (!positions.equals(other.positions)) return false;
        return candidates.equals(other.candidates);
    }

    @Override
    public int hashCode() {
        int result = positions.hashCode();
        result = 31 * result + candidates.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RemoveCandidatesMove{" +
                "positions=" + positions +
                ", candidates=" + candidates +
                '}';
    }

    @Override
    public Move combine(Move nextMove) {
        return MoveCombiner.combine(this, nextMove);
    }
}

/*
 * Base for moves that write one candidate set into one or more cells. The constructors reject
 * empty input and keep the positions sorted. `apply` pushes the same candidates into every
 * position on the given board. Equality and hashing use only the positions and the candidates.
 */
package strategy;

import app.puzzle.Board;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;

import app.candidates.CandidateSet;

import lombok.Getter;

public abstract class FillCandidatesMove implements Move {

    /**
     * Both sets must be non-empty, or `IllegalArgumentException` is thrown.
     */
    FillCandidatesMove(Set<Position> positions, CandidateSet candidates) {
        if (positions.isEmpty() || candidates.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // Sorted order makes `positions.first()`, which subclasses use as their single position,
        // deterministic.
        this.positions = Sets.toSortedSet(positions);
        this.candidates = candidates;
    }

    FillCandidatesMove(Position position, CandidateSet candidates) {
        this(Collections.singleton(position), candidates);
    }

    final SortedSet<Position> positions;
    @Getter
    final CandidateSet candidates;

    @Override
    public Set<Position> getPositions() {
        return positions;
    }

    public SortedSet<Position> getSortedPositions() {
        return positions;
    }

    @Override
    public Board apply(Board puzzle) {
        for (Position position : positions) {
            EliminationRules.applyCandidates(puzzle, position, candidates);
        }
        return puzzle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FillCandidatesMove)) {
            return false;
        }
        FillCandidatesMove that = (FillCandidatesMove) o;
        if (!positions.equals(that.positions)) {
            return false;
        }
        return candidates.equals(that.candidates);
    }

    @Override
    public int hashCode() {
        return positions.hashCode() * 31 + candidates.hashCode();
    }

    @Override
    public String toString() {
        return "FillCandidatesMove{positions=" + positions + ", candidates=" + candidates + "}";
    }

    @Override
    public Move combine(Move move) {
        return MoveCombiner.combine(this, move);
    }
}

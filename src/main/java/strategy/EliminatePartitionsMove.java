/*
 * Abstract move that adds an exclusion to the board for each digit combination in its set for one
 * unit, visiting them in sorted order, and returns the same board it was given. Equality and
 * hashCode depend on unit and partitions only. Because equals uses instanceof, different
 * subclasses holding the same pair compare equal.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.Digit;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.Set;
import java.util.SortedSet;

public abstract class EliminatePartitionsMove implements Move {
    private final Cage unit;
    private final SortedSet<Digit> partitions;

    EliminatePartitionsMove(Cage unit, Set<Digit> partitions) {
        this.unit = unit;
        // Kept as a SortedSet, so apply and toString walk the combinations in sorted order.
        this.partitions = Sets.toSortedSet(partitions);
    }

    @Override
    public Board apply(Board currentBoard) {
        for (Digit digit : partitions) {
            currentBoard.addExclusion(unit, digit);
        }
        return currentBoard;
    }

    @Override
    public Set<Position> getPositions() {
        // Reports the whole unit, not only the cells whose candidates change.
        return unit.positions;
    }

    public SortedSet<Digit> getPartitions() {
        return partitions;
    }

    public Cage getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EliminatePartitionsMove)) return false;

        EliminatePartitionsMove that = (EliminatePartitionsMove) o;

        if (!unit.equals(that.unit)) return false;
        return partitions.equals(that.partitions);
    }

    @Override
    public int hashCode() {
        int result = unit.hashCode();
        result = 31 * result + partitions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "EliminatePartitionsMove{" +
                "unit=" + unit +
                ", partitions=" + partitions +
                '}';
    }

    @Override
    public Move combine(Move other) {
        // Combining is handled by MoveCombiner, not here.
        return MoveCombiner.combine(this, other);
    }
}

/*
 * Groups several sum cages and keeps the sum of their targets, rejecting a cage of any other
 * operator in either constructor. The union of their cells is built on request through
 * getPositions, while equality and hashing use only the cage set and the total.
 */
package app.puzzle;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;
import com.mimevel.util.ValueHolder;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// sum cages taken together, with their combined total
public final class CombinedUnit {

    /**
     * No cages, total 0.
     */
    public static final CombinedUnit EMPTY = new CombinedUnit(Collections.emptySet());

    private final Set<Cage> units;
    private final int totalSum;
    private final ValueHolder<SortedSet<Position>> lazyPositions = new ValueHolder<>();

    public CombinedUnit(Set<Cage> units) {
        // Totals the targets while validating, so a non-sum cage fails before any field is set.
        int s = 0;
        for (Cage cage : units) {
            if (cage.unitType != Operator.SUM)
                throw new IllegalArgumentException();
            s += cage.value;
        }

        // Kept by reference; changing the caller's set later would leave totalSum out of step with
        // it.
        this.units = units;
        this.totalSum = s;
    }

    public CombinedUnit(Cage unit) {
        if (unit.unitType != Operator.SUM)
            throw new IllegalArgumentException();
        // The single-cage case wraps the cage in a one-element unmodifiable set, and the total is
        // just its value.
        units = SingletonSet.singleton(unit);
        totalSum = unit.value;
    }

    private static Stream<Position> positionsOf(Cage cage) {
        return cage.positions.stream();
    }

    public SortedSet<Position> getPositions() {
        // Hands computePositions to lazyPositions as the supplier for the cell union.
        return lazyPositions.getOrCreate(this::computePositions);
    }

    private SortedSet<Position> computePositions() {
        // Flattens every cage's cells into one set, then sorts it; a cell shared by two cages
        // appears once.
        return Sets.toSortedSet(units.stream().flatMap(CombinedUnit::positionsOf).collect(Collectors.toSet()));
    }

    public int getTotalSum() {
        return totalSum;
    }

    public Set<Cage> getUnits() {
        return units;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CombinedUnit that = (CombinedUnit) o;

        if (totalSum != that.totalSum) return false;
        return units.equals(that.units);
    }

    @Override
    public int hashCode() {
        int result = units.hashCode();
        result = 31 * result + totalSum;
        return result;
    }

    @Override
    public String toString() {
        return "CombinedUnit{" +
                "units=" + units +
                ", totalSum=" + totalSum +
                '}';
    }
}

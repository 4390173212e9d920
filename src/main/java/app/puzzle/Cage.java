/*
 * Represents a puzzle cage: a set of cells with an operator, a target value and a flag saying
 * whether its digits must differ. The constructor checks that the operator, cell count and value
 * fit together, then fixes the hash. The bounding box is computed on first use and reused by the
 * shape tests and by toString. tuples dispatches on the operator and the unique flag to a
 * TupleGenerator, which yields the value combinations that satisfy the cage for a given digit
 * range. CageBuilder offers a shortcut for unique sum cages.
 */
package app.puzzle;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;
import com.mimevel.util.UniqueList;

import app.candidates.Bounds;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Cage implements Iterable<Position> {
    public final int value;
    public final Operator unitType;
    public final boolean unique;
    /**
     * Sorted form of the constructor argument; iteration, first(), last() and the hash all follow
     * this order.
     */
    public final SortedSet<Position> positions;
    /**
     * Computed once in the constructor; every field it reads is final, so it never needs
     * refreshing.
     */
    private final int hash;
    private final int count;
    /**
     * Null until getBounds first runs, then reused.
     */
    private Bounds cachedBounds;

    public Cage(Operator type, int value, boolean unique, Set<Position> positions) {
        this.unitType = type;
        this.value = value;
        this.unique = unique;
        this.positions = Sets.toSortedSet(positions);
        this.count = this.positions.size();
        if (type == null)
            throw new IllegalArgumentException();
        if (count == 0)
            throw new IllegalArgumentException();
        // A difference or quotient needs at least two cells to compare.
        if ((type == Operator.DIFFERENCE || type == Operator.QUOTIENT) && count < 2)
            throw new IllegalArgumentException();
        // An unrestricted cage carries no target, so its value must be 0.
        if (type == Operator.UNRESTRICTED && value != 0)
            throw new IllegalArgumentException();
        // Runs last so unitType is already known to be non-null when it is hashed.
        this.hash = computeHash();
    }

    private Bounds computeBounds() {
        // Starting from the extreme int values lets the first cell set all four bounds.
        int minRow = Integer.MAX_VALUE, minColumn = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE, maxColumn = Integer.MIN_VALUE;

        for (Position p : this) {
            minRow = Math.min(minRow, p.row);
            minColumn = Math.min(minColumn, p.column);
            maxRow = Math.max(maxRow, p.row);
            maxColumn = Math.max(maxColumn, p.column);
        }

        // Upper ends are passed one past the largest row and column; for cells (2,3), (2,4), (3,3)
        // this gives Bounds(2, 3, 4, 5).
        return new Bounds(minRow, minColumn, maxRow + 1, maxColumn + 1);
    }

    private String describe() {
        Bounds bounds = getBounds();
        // Order matters: a straight row, column or square also passes isRectangle, so the general
        // rectangle is tried only after the narrower shapes, and irregular cages fall back to
        // listing every position.
        if (isRow())
            return "r" + count + "[" + first() + "–" + last() + "]";
        else if (isColumn())
            return "c" + count + "[" + first() + "–" + last() + "]";
        else if (isSquare())
            return "sq" + bounds.width() + "[" + first() + "–" + last() + "]";
        else if (isRectangle())
            return "rec" + bounds.width() + bounds.height() + "[" + first() + "–" + last() + "]";
        else
            return positions.stream().map(Position::toString).collect(Collectors.joining());
    }

    private String operatorSymbol() {
        switch (unitType) {
            case SUM:
                return "+";
            case DIFFERENCE:
                return "-";
            case PRODUCT:
                return "*";
            case QUOTIENT:
                return "/";
            case UNRESTRICTED:
                return "?";
            // Unreachable for the five operators handled above; fails loudly if a new constant is
            // added without a symbol.
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Tuples here may repeat values; distinctTuples is the counterpart used when the cage requires
     * distinct digits.
     */
    private UniqueList<Digit> candidateTuples(final int min, final int max) {
        switch (unitType) {
            case SUM:
                return TupleGenerator.of(count, min, max).withSum(value);
            case DIFFERENCE:
                return TupleGenerator.of(count, min, max).withDifference(value);
            case PRODUCT:
                return TupleGenerator.of(count, min, max).withProduct(value);
            case QUOTIENT:
                return TupleGenerator.of(count, min, max).withQuotient(value);
            case UNRESTRICTED:
                return TupleGenerator.of(count, min, max).unrestricted();
            default:
                throw new IllegalStateException();
        }
    }

    private UniqueList<Digit> distinctTuples(final int min, final int max) {
        switch (unitType) {
            case SUM:
                return TupleGenerator.of(count, min, max).distinctWithSum(value);
            case DIFFERENCE:
                return TupleGenerator.of(count, min, max).distinctWithDifference(value);
            case PRODUCT:
                return TupleGenerator.of(count, min, max).distinctWithProduct(value);
            case QUOTIENT:
                return TupleGenerator.of(count, min, max).distinctWithQuotient(value);
            case UNRESTRICTED:
                return TupleGenerator.of(count, min, max).distinctUnrestricted();
            default:
                throw new IllegalStateException();
        }
    }

    private int computeHash() {
        // Combines value, operator and every sorted position; unique is left out, which stays
        // consistent with equals because equal cages also share those three fields.
        int hashCode = value ^ unitType.hashCode();
        hashCode = 31 * hashCode;
        for (Position p : positions)
            hashCode = hashCode * 31 + p.hashCode();
        return hashCode;
    }

    /**
     * Builders made here always produce cages whose digits must be distinct.
     */
    public static CageBuilder builder(Set<Position> positions) {
        return new CageBuilder(true, positions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a DerivedCage never equals a plain Cage even with identical
        // fields.
        if (o == null || getClass() != o.getClass()) return false;

        Cage cage = (Cage) o;

        if (value != cage.value) return false;
        if (unique != cage.unique) return false;
        if (unitType != cage.unitType) return false;
        return positions.equals(cage.positions);
    }

    public final boolean contains(Position position) {
        return positions.contains(position);
    }

    @Override
    public int hashCode() {
        // Returns the value fixed in the constructor.
        return hash;
    }

    @Override
    public final Iterator<Position> iterator() {
        return positions.iterator();
    }

    public final Position first() {
        return positions.first();
    }

    public final Bounds getBounds() {
        // Computed on the first call and shared by all shape tests afterwards.
        if (cachedBounds == null) {
            cachedBounds = computeBounds();
        }
        return cachedBounds;
    }

    public final UniqueList<Digit> tuples(final int min, final int max) {
        UniqueList<Digit> tuples;
        if (unique) {
            // A distinct cage needs at least as many values in [min, max] as it has cells; a
            // 4-cell unique cage over 1..3 has only 3 values and is rejected here.
            if (count > max - min + 1)
                throw new IllegalArgumentException();
            tuples = distinctTuples(min, max);
        } else {
            tuples = candidateTuples(min, max);
        }
        return tuples;
    }

    public final boolean isColumn() {
        Bounds bounds = getBounds();
        return bounds.width() == 1 && bounds.height() == count;
    }

    public final boolean isRectangle() {
        Bounds bounds = getBounds();
        // Because positions holds no duplicates, the bounding-box area equals the cell count only
        // when the cells fill the box with no gaps; rows and columns pass too.
        return bounds.width() * bounds.height() == count;
    }

    public final boolean isRow() {
        Bounds bounds = getBounds();
        return bounds.height() == 1 && bounds.width() == count;
    }

    /**
     * In sorted order, the k-th position must be k rows below the first and k columns right of it
     * (up true) or left of it (up false). For example, (0,0), (1,1), (2,2) passes with up true and
     * (0,2), (1,1), (2,0) with up false.
     */
    public final boolean isProgression(boolean up) {
        Position f = positions.first();

        int diff = 0;
        for (Position p : positions) {
            if (p.row != (f.row + diff))
                return false;
            if (p.column != (up ? f.column + diff : f.column - diff))
                return false;
            diff++;
        }

        return true;
    }

    public final boolean isSquare() {
        Bounds bounds = getBounds();
        // Same gap-free test as isRectangle, plus equal sides.
        return bounds.width() == bounds.height() && bounds.width() * bounds.height() == count;
    }

    public final int size() {
        return count;
    }

    public final Stream<Position> stream() {
        return positions.stream();
    }

    public final Position last() {
        return positions.last();
    }

    @Override
    public String toString() {
        // A leading ! marks a cage whose digits may repeat; a unique sum of 10 reads {10+ followed
        // by the shape description.
        return "{" + (unique ? "" : "!") + value + operatorSymbol() + describe() + "}";
    }

    /**
     * Holds the uniqueness flag and cell set until an operator method creates the Cage; only sum
     * cages can be built this way.
     */
    public static final class CageBuilder {
        private final boolean unique;
        private final Set<Position> positions;

        private CageBuilder(boolean unique, Set<Position> positions) {
            this.unique = unique;
            // Stored as given; the Cage constructor turns it into a sorted set.
            this.positions = positions;
        }

        public Cage withSum(int sum) {
            return new Cage(Operator.SUM, sum, unique, positions);
        }
    }
}

/*
 * Extends Cage with an INNIE or OUTIE marker and the combined sum unit the cage was derived from.
 * It copies operator, value, uniqueness and cells from an existing cage, so the Cage constructor
 * checks run again. Equality and hashing add the two extra fields to Cage's own.
 */
package app.puzzle;

// a cage that is derived from a CombinedUnit
public final class DerivedCage extends Cage {
    private final DerivedCageType derivedType;
    private final CombinedUnit derivedFrom;

    public DerivedCage(DerivedCageType derivedType, Cage cage, CombinedUnit derivedFrom) {
        super(cage.unitType, cage.value, cage.unique, cage.positions);
        this.derivedType = derivedType;
        this.derivedFrom = derivedFrom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Cage.equals also checks the exact class, so only two DerivedCages can be equal.
        if (!super.equals(o)) return false;

        DerivedCage that = (DerivedCage) o;

        if (derivedType != that.derivedType) return false;
        return derivedFrom.equals(that.derivedFrom);
    }

    @Override
    public int hashCode() {
        // Builds on Cage's stored hash so equal derived cages still hash alike.
        int result = super.hashCode();
        result = 31 * result + derivedType.hashCode();
        result = 31 * result + derivedFrom.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DerivedCage{" +
                "unitType=" + unitType +
                ", unitValue=" + value +
                ", unique=" + unique +
                ", positions=" + positions +
                ", derivedCageType=" + derivedType +
                ", derivedFrom=" + derivedFrom +
                '}';
    }

    public DerivedCageType getDerivedType() {
        return derivedType;
    }

    public CombinedUnit getDerivedFrom() {
        return derivedFrom;
    }

    public enum DerivedCageType {
        INNIE, OUTIE
    }
}

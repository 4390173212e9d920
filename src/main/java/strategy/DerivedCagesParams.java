/*
 * Holds the immutable settings for DerivedCages.findDerivedCages, built through Builder; the
 * settings are how many regions to combine, whether to look for innies and outies, and the maximum
 * cell counts for unique and non-unique derived cages. equals and hashCode cover all five fields,
 * so equal settings compare and hash alike.
 */
package strategy;

public class DerivedCagesParams {

    public final int combineDepth;
    public final boolean includeInnies;
    public final boolean includeOuties;
    public final int maxUniqueUnitSize;
    public final int maxNonUniqueUnitSize;

    private DerivedCagesParams(Builder builder) {
        combineDepth = builder.combineDepth;
        includeInnies = builder.includeInnies;
        includeOuties = builder.includeOuties;
        maxUniqueUnitSize = builder.maxUniqueUnitSize;
        maxNonUniqueUnitSize = builder.maxNonUniqueUnitSize;
        // A parameter set that asks for neither innies nor outies is rejected at build time.
        if (!includeInnies && !includeOuties) {
            throw new IllegalArgumentException();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DerivedCagesParams that = (DerivedCagesParams) o;

        if (combineDepth != that.combineDepth) return false;
        if (includeInnies != that.includeInnies) return false;
        if (includeOuties != that.includeOuties) return false;
        if (maxUniqueUnitSize != that.maxUniqueUnitSize) return false;
        return maxNonUniqueUnitSize == that.maxNonUniqueUnitSize;
    }

    @Override
    public int hashCode() {
        int result = combineDepth;
        result = 31 * result + (includeInnies ? 1 : 0);
        result = 31 * result + (includeOuties ? 1 : 0);
        result = 31 * result + maxUniqueUnitSize;
        result = 31 * result + maxNonUniqueUnitSize;
        return result;
    }

    @Override
    public String toString() {
        return "DerivedCagesParams{" +
                "combineDepth=" + combineDepth +
                ", includeInnies=" + includeInnies +
                ", includeOuties=" + includeOuties +
                ", maxUniqueUnitSize=" + maxUniqueUnitSize +
                ", maxNonUniqueUnitSize=" + maxNonUniqueUnitSize +
                '}';
    }

    public static final class Builder {

        /**
         * Defaults: single regions, both innies and outies, and at most 5 unique or 3 non-unique
         * cells.
         */
        private int combineDepth = 1;
        private boolean includeInnies = true;
        private boolean includeOuties = true;
        private int maxUniqueUnitSize = 5;
        private int maxNonUniqueUnitSize = 3;

        private Builder() {
        }

        public DerivedCagesParams build() {
            return new DerivedCagesParams(this);
        }

        public Builder setCombineDepth(int combineDepth) {
            // Depths below 1 are rejected, since DerivedCages would find no combinations for 0 and
            // the index enumerator throws for negative sizes.
            if (combineDepth < 1) {
                throw new IllegalArgumentException();
            }
            this.combineDepth = combineDepth;
            return this;
        }
    }

}

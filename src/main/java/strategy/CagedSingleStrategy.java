package strategy;

import app.puzzle.Cage;

import com.mimevel.util.Position;

/**
 * The caged single: a cage with one available partition whose value has a single open cell left,
 * every other open cell of the cage lying in one unique unit that already holds the value. Only
 * its move is here, for the hint that explains it; no level of Strategies runs this rule.
 */
public final class CagedSingleStrategy {
    private CagedSingleStrategy() {
    }

    public static final class CagedSingleMove extends SetValueMove {
        private final Cage cage;
        private final Cage otherUnit;

        CagedSingleMove(Cage cage, Cage otherUnit, Position position, int value) {
            super(position, value);
            this.cage = cage;
            this.otherUnit = otherUnit;
        }

        public Cage getCage() {
            return cage;
        }

        public Cage getOtherUnit() {
            return otherUnit;
        }

        @Override
        public String toString() {
            return "CagedSingleMove{cage=" + cage + ", otherUnit=" + otherUnit + ", position=" + position
                    + ", value=" + value + "}";
        }
    }
}

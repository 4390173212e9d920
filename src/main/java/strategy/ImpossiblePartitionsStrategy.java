package strategy;

import app.puzzle.Cage;
import app.puzzle.Digit;

import java.util.Set;

/**
 * Excluding the partitions of a cage that share no value with the candidates of one of its cells.
 * Only its move is here, for the hint that explains it; no level of Strategies runs this rule.
 */
public final class ImpossiblePartitionsStrategy {
    private ImpossiblePartitionsStrategy() {
    }

    public static final class ImpossiblePartitionsMove extends EliminatePartitionsMove {

        ImpossiblePartitionsMove(Cage unit, Set<Digit> partitions) {
            super(unit, partitions);
        }

        public Set<Digit> getImpossibleDigits() {
            return getPartitions();
        }

        @Override
        public String toString() {
            return "ImpossiblePartitionsMove{unit=" + getUnit() + ", partitions=" + getPartitions() + "}";
        }
    }
}

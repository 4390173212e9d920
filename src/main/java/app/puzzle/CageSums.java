package app.puzzle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class CageSums {
    private CageSums() {
    }

    /**
     * The value of every sum cage among the given cages.
     */
    static Map<Cage, Integer> compute(Set<Cage> cages) {
        Map<Cage, Integer> sums = new HashMap<>();
        for (Cage cage : cages) {
            if (cage.unitType == Operator.SUM) {
                sums.put(cage, cage.value);
            }
        }
        return sums;
    }
}

/*
 * Derives extra sum cages (innies and outies) by merging rows, columns or boxes into combined
 * units and subtracting the sums of cages and filled cells that lie inside or overlap them.
 * findDerivedCages first clears the per-instance reduced-cage cache and then asks getPartitions
 * for combined units, whose unit combinations are held in a static LRU map shared by every
 * instance. For each combined unit, findInnie and findOutie work from getReducedCages, which holds
 * each sum cage minus its filled cells. createCage then rejects results that are empty,
 * non-positive, already covered by a region, outside the size limits or without any digit
 * combination.
 */
package strategy;

import app.puzzle.Board;
import app.puzzle.Cage;
import app.puzzle.CombinedUnit;
import app.puzzle.DerivedCage;
import app.puzzle.Operator;

import com.mimevel.util.BufferedIterator;
import com.mimevel.util.Position;
import com.mimevel.util.ValueHolder;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DerivedCages {

    // Small LRU cache of unit combinations, keyed by the units and the subset size
    private static final Map<Object, List<CombinedUnit>> cache = Collections.synchronizedMap(new LinkedHashMap<Object, List<CombinedUnit>>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, List<CombinedUnit>> eldest) {
            // The map is built in access order (third constructor argument true), so the eldest
            // entry is the least recently used one; inserting a 21st entry evicts it, keeping at
            // most 20.
            return size() > 20;
        }
    });

    /**
     * Holds the reduced cages for one findDerivedCages run; that method clears it first because
     * the reductions depend on which cells are filled at the time.
     */
    private final ValueHolder<Set<Cage>> unitsCache = new ValueHolder<>();
    private final Board grid;

    public DerivedCages(Board grid) {
        this.grid = grid;
    }

    private static boolean isSumCage(Cage unit) {
        return unit.unitType == Operator.SUM;
    }

    /**
     * Non-sum cages, fully filled cages and cages whose filled values reach their sum come back
     * null from reduceCage and are dropped here.
     */
    private Set<Cage> reduceCages() {
        return grid.getCages().stream()
                .map(this::reduceCage)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * True when a sum cage holds every cell of the set and all its other cells are filled;
     * createCage then drops the set. Example: cage {a,b,c} with c filled covers {a,b}.
     */
    private boolean covers(Cage largeUnion, Set<Position> smallUnion) {
        return largeUnion.unitType == Operator.SUM
                && largeUnion.positions.containsAll(smallUnion)
                && largeUnion.stream()
                .filter(position -> isOutside(smallUnion, position))
                .allMatch(this::isFilled);
    }

    private boolean isCoveredBy(Set<Position> minuend, Cage cage) {
        return covers(cage, minuend);
    }

    private static boolean isOutside(Set<Position> unit, Position position) {
        return !unit.contains(position);
    }

    private boolean isFilled(Position position) {
        return grid.getCell(position).hasValue();
    }

    /**
     * Mutates the given set, removing filled cells and subtracting their values. Example: {a,b}
     * with b holding 4 and units 10 leaves {a} and returns 6.
     */
    private int removeFilled(Set<Position> positions, int units) {
        Iterator<Position> it = positions.iterator();
        while (it.hasNext()) {
            Position p = it.next();
            if (grid.getCell(p).hasValue()) {
                units -= grid.getCell(p).getValue();
                it.remove();
            }
        }
        return units;
    }

    private boolean hasCoveringCage(Set<Position> positions) {
        return grid.getAllRegions().stream()
                .anyMatch(cage -> isCoveredBy(positions, cage));
    }

    /**
     * The derived cage is marked unique when some unique region contains all of its cells.
     */
    private boolean hasCompleteCage(Set<Position> positions) {
        for (Cage unit : grid.getAllRegions()) {
            if (unit.unique && unit.positions.containsAll(positions)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uniqueness is computed before the predicate runs because fitsParams picks its size limit
     * from unit.unique; the board's combination lookup is the last test.
     */
    private Cage createCage(Set<Position> positions, int sum, Predicate<Cage> predicate) {
        if (sum <= 0) {
            return null;
        }
        if (positions.isEmpty()) {
            return null;
        }
        if (hasCoveringCage(positions)) {
            return null;
        }
        boolean unique = hasCompleteCage(positions);
        Cage unit = new Cage(Operator.SUM, sum, unique, positions);
        if (!predicate.test(unit)) {
            return null;
        }
        if (grid.getCombinations(unit).isEmpty()) {
            return null;
        }
        return unit;
    }

    /**
     * The indices arrive as the live view from Combinations, so they are read at once into a
     * LinkedHashSet that keeps index order.
     */
    private CombinedUnit pickCells(List<Cage> units, List<Integer> indices) {
        LinkedHashSet<Cage> unitSet = indices.stream()
                .map(units::get)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return new CombinedUnit(unitSet);
    }

    /**
     * With the builder defaults, a unique cage may have up to 5 cells and a non-unique cage up to
     * 3.
     */
    private static boolean fitsParams(DerivedCagesParams params, Cage unit) {
        return unit.unique ? unit.size() <= params.maxUniqueUnitSize : unit.size() <= params.maxNonUniqueUnitSize;
    }

    /**
     * Lookups hit only when an equal key (the unit set plus the subset size) is already stored;
     * the synchronized map computes a missing entry while holding its lock.
     */
    private List<CombinedUnit> getCombinations(Set<Cage> units, int subsetSize) {
        List<Object> key = Lists.of(units, subsetSize);
        return cache.computeIfAbsent(key, k -> computeCombinationsFor(units, subsetSize, k));
    }

    private List<CombinedUnit> computeCombinationsFor(Set<Cage> units, int subsetSize, Object k) {
        return computeCombinations(units, subsetSize);
    }

    /**
     * Only sum regions take part. Size 1 wraps each one alone without the partition check. A size
     * above the list length returns empty before Combinations could throw, and size 0 yields an
     * empty list through the empty iterator.
     */
    private List<CombinedUnit> computeCombinations(Set<Cage> units, int subsetSize) {
        List<Cage> list = units.stream().filter(DerivedCages::isSumCage).collect(Collectors.toList());
        if (subsetSize == 1) {
            return list.stream().map(CombinedUnit::new).collect(Collectors.toList());
        }
        if (subsetSize > list.size()) {
            return Collections.emptyList();
        }
        List<CombinedUnit> units2 = new ArrayList<>();
        for (List<Integer> indices : new Combinations(list.size(), subsetSize)) {
            CombinedUnit cu = pickCells(list, indices);
            if (isValidPartition(cu)) {
                units2.add(cu);
            }
        }
        return units2;
    }

    // Iterates over all index subsets of the given size in lexicographic order;
    // the returned list is a live view that changes with each step.
    private static final class Combinations implements Iterable<List<Integer>> {

        private final int total;
        private final int choose;

        public Combinations(int total, int choose) {
            // A choose of 0 is accepted but gives no subsets at all, not a single empty one.
            if (total < choose || choose < 0) {
                throw new IllegalArgumentException();
            }
            this.total = total;
            this.choose = choose;
        }

        @Override
        public Iterator<List<Integer>> iterator() {
            return choose == 0
                    ? Collections.emptyIterator()
                    : new CombinationIterator();
        }

        private class CombinationIterator extends BufferedIterator<List<Integer>> {

            /**
             * Holds the current subset as strictly increasing indices into 0..total-1.
             */
            private final int[] indices = new int[choose];
            private boolean started = false;

            /**
             * Reads the indices array directly, so its contents change on the next step; callers
             * must copy it if they keep it.
             */
            private final List<Integer> view = new AbstractList<Integer>() {

                @Override
                public Integer get(int index) {
                    return indices[index];
                }

                @Override
                public int size() {
                    return indices.length;
                }
            };

            /**
             * The first call yields 0..choose-1. Each later call finds the rightmost index below
             * its maximum total-choose+i, increments it and makes the indices after it
             * consecutive. For total 4 and choose 2, [0,3] becomes [1,2], and the run ends at
             * [2,3].
             */
            private boolean advance() {
                if (!started) {
                    for (int i = 0; i < choose; i++) {
                        indices[i] = i;
                    }
                    started = true;
                    return true;
                }

                for (int i = choose - 1; i >= 0; i--) {
                    int max = total - choose + i;
                    if (indices[i] < max) {
                        int next = ++indices[i];
                        for (int j = i + 1; j < choose; j++) {
                            indices[j] = ++next;
                        }
                        return true;
                    }
                }

                return false;
            }

            @Override
            protected List<Integer> computeNext() {
                if (advance()) {
                    return view;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Recursive flood fill over the four orthogonal neighbours; only cells in the set are visited,
     * and the connected set stops any revisit.
     */
    private void collectConnected(SortedSet<Position> positions, Position position, Set<Position> connected) {
        if (positions.contains(position) && !connected.contains(position)) {
            connected.add(position);
            collectConnected(positions, position.up(), connected);
            collectConnected(positions, position.right(), connected);
            collectConnected(positions, position.down(), connected);
            collectConnected(positions, position.left(), connected);
        }
    }

    /**
     * Compares the HashSet of reached cells with the sorted set through Set.equals, which looks
     * only at the elements.
     */
    private boolean isConnected(SortedSet<Position> positions, Position start) {
        Set<Position> connected = new HashSet<>();
        collectConnected(positions, start, connected);
        return connected.equals(positions);
    }

    // Removes filled cells from a sum cage, lowering its sum accordingly
    private Cage reduceCage(Cage org) {
        if (org.unitType != Operator.SUM) {
            return null;
        }

        Set<Position> reduced = new HashSet<>();
        int sum = org.value;
        for (Position position : org) {
            if (grid.getCell(position).hasValue()) {
                sum -= grid.getCell(position).getValue();
            } else {
                reduced.add(position);
            }
        }

        // Filled values that reach or exceed the cage sum leave nothing to derive.
        if (sum <= 0) {
            return null;
        }
        if (reduced.isEmpty()) {
            return null;
        }
        // An untouched cage is returned as the same instance rather than a copy.
        if (reduced.equals(org.positions)) {
            return org;
        } else {
            return new Cage(Operator.SUM, sum, org.unique, reduced);
        }
    }

    private Set<Cage> getReducedCages() {
        return unitsCache.getOrCreate(this::reduceCages);
    }

    /**
     * The overlap test works by counting: two disjoint 9-cell rows give 18 summed cells and an
     * 18-cell union, while any shared cell makes the union smaller. The cells must also form one
     * orthogonally connected region, traced from the first sorted position.
     */
    private boolean isValidPartition(CombinedUnit unit) {
        SortedSet<Position> combinedPositions = unit.getPositions();

        if (combinedPositions.isEmpty()) {
            return false;
        }

        if (unit.getUnits().stream().mapToInt(Cage::size).sum()
                != combinedPositions.size()) {
            return false;
        }

        return isConnected(combinedPositions, combinedPositions.first());
    }

    /**
     * Rows, columns and boxes are combined separately, so one partition never mixes region kinds;
     * the LinkedHashSet drops duplicates and keeps insertion order.
     */
    Set<CombinedUnit> getPartitions(int derivationDepth) {
        Set<CombinedUnit> derivedUnits = new LinkedHashSet<>();
        derivedUnits.addAll(getCombinations(grid.getRowRegions(), derivationDepth));
        derivedUnits.addAll(getCombinations(grid.getColumnRegions(), derivationDepth));
        derivedUnits.addAll(getCombinations(grid.getBoxRegions(), derivationDepth));
        return Collections.unmodifiableSet(derivedUnits);
    }

    public Set<DerivedCage> findDerivedCages(DerivedCagesParams params) {
        unitsCache.clear();

        Predicate<Cage> predicate = unit -> fitsParams(params, unit);

        Set<DerivedCage> outies = new LinkedHashSet<>();
        // A combined unit can yield both an innie and an outie, each recorded with its source
        // unit.
        for (CombinedUnit combiUnit : getPartitions(params.combineDepth)) {
            if (params.includeInnies) {
                Cage innie = findInnie(combiUnit, predicate);
                if (innie != null) {
                    outies.add(new DerivedCage(DerivedCage.DerivedCageType.INNIE, innie, combiUnit));
                }
            }
            if (params.includeOuties) {
                Cage outie = findOutie(combiUnit, predicate);
                if (outie != null) {
                    outies.add(new DerivedCage(DerivedCage.DerivedCageType.OUTIE, outie, combiUnit));
                }
            }
        }
        return Collections.unmodifiableSet(outies);
    }

    // Cells of the combined unit not covered by reduced cages or filled values
    Cage findInnie(CombinedUnit fullUnit, Predicate<Cage> predicate) {
        // Reduced cages are subtracted only when they lie wholly inside the remaining cells, and
        // filled cells come off afterwards. Example: total 45, inner reduced cages summing 30 and
        // one filled 5 give an innie sum of 10.
        Set<Position> innieUnion = new HashSet<>(fullUnit.getPositions());
        int innieSum = fullUnit.getTotalSum();
        for (Cage reducedCage : getReducedCages()) {
            if (innieUnion.containsAll(reducedCage.positions)) {
                innieUnion.removeAll(reducedCage.positions);
                innieSum -= reducedCage.value;
            }
        }

        innieSum = removeFilled(innieUnion, innieSum);

        return createCage(innieUnion, innieSum, predicate);
    }

    // Cells of overlapping reduced cages that stick out of the combined unit
    Cage findOutie(CombinedUnit fullUnit, Predicate<Cage> predicate) {
        // Filled cells of the unit are seeded first because reduced cages no longer contain them,
        // yet they must count toward covering the unit.
        Set<Position> outieUnion = new HashSet<>();
        SortedSet<Position> combinedPositions = fullUnit.getPositions();
        int outieSum = 0;
        for (Position position : combinedPositions) {
            if (grid.getCell(position).hasValue()) {
                outieUnion.add(position);
                outieSum += grid.getCell(position).getValue();
            }
        }

        for (Cage reducedCage : getReducedCages()) {
            if (!Collections.disjoint(combinedPositions, reducedCage.positions)) {
                outieUnion.addAll(reducedCage.positions);
                outieSum += reducedCage.value;
            }
        }

        // Every cell of the combined unit must be covered by a filled value or a touching reduced
        // cage, otherwise the outside sum is unknown.
        if (!outieUnion.containsAll(combinedPositions)) {
            return null;
        }

        outieUnion.removeAll(combinedPositions);

        // Example: touching cages summing 40 plus filled values of 8 give 48; minus a unit total
        // of 45, the cells left outside the unit sum to 3.
        outieSum -= fullUnit.getTotalSum();

        return createCage(outieUnion, outieSum, predicate);
    }
}

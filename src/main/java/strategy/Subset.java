/*
 * Finds subsets: groups of exactly N cells whose candidates together contain exactly N values.
 * `SubsetSearch` keeps cells that have 1 to N candidates and runs a depth-first search over them.
 * It holds the chosen cells on a stack and their candidates in a running union, and restores both
 * on backtrack. `findAll` collects every match, `findOfSize` stops at the first, and `findAny`
 * tries sizes from largest to smallest.
 */
package strategy;

import app.puzzle.Board;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import lombok.Getter;

@Getter
public class Subset {

    /**
     * Returned by `findAny` when no size matches; it has no cells and no values.
     */
    public static final Subset EMPTY = new Subset(Collections.emptySet(), CandidateSet.EMPTY);

    /**
     * `allowAll` set to true lets the search continue past the first match.
     */
    public static Set<Subset> findAll(Board puzzle, Set<Position> positions, int size) {
        return new SubsetSearch(puzzle, positions, size, true).collect();
    }

    // Returns null if there is no subset of the given size.
    public static Subset findOfSize(Board puzzle, Set<Position> positions, int size) {
        Set<Subset> results = new SubsetSearch(puzzle, positions, size, false).collect();
        return results.isEmpty() ? null : results.iterator().next();
    }

    /**
     * The largest size wins; for example, with `maxSize` 3, a triple is preferred over a pair.
     */
    public static Subset findAny(Board puzzle, Set<Position> positions, int maxSize) {
        for (int size = maxSize; size >= 1; size--) {
            Subset found = findOfSize(puzzle, positions, size);
            if (found != null) {
                return found;
            }
        }
        return EMPTY;
    }

    private final SortedSet<Position> positions;
    private final CandidateSet values;

    /**
     * Invariant: the number of cells equals the number of values.
     */
    Subset(Set<Position> positions, CandidateSet values) {
        if (positions.size() != values.size()) {
            throw new IllegalArgumentException();
        }
        this.positions = Sets.toSortedSet(positions);
        this.values = values;
    }

    public int size() {
        return values.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Subset that = (Subset) o;
        return positions.equals(that.positions) && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return positions.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Subset{positions=" + positions + ", values=" + values + "}";
    }

    private static final class SubsetSearch {

        private final int targetSize;
        private final boolean allowAll;
        /**
         * Insertion order fixes the search order and so which match `findOfSize` returns.
         */
        private final Map<Position, CandidateSet> candidatesByPosition = new LinkedHashMap<>();
        private final Set<Subset> results = new LinkedHashSet<>();
        /**
         * Stack of the cells chosen on the current search path; `union` holds their combined
         * candidates.
         */
        private final ArrayDeque<Position> pending = new ArrayDeque<>();
        private final CandidateOps union = new CandidateOps();
        private final CandidateOps scratch = new CandidateOps();

        private SubsetSearch(Board puzzle, Set<Position> positions, int targetSize, boolean allowAll) {
            for (Position position : positions) {
                CandidateSet candidates = puzzle.getCell(position).getCandidateSet();
                // Cells with no candidates, or with more than the target count, can never be part
                // of a match.
                if (!candidates.isEmpty() && candidates.size() <= targetSize) {
                    candidatesByPosition.put(position, candidates);
                }
            }
            this.targetSize = targetSize;
            this.allowAll = allowAll;
        }

        /**
         * The returned snapshot of `union` lets `pop` restore it exactly.
         */
        private CandidateSet push(Position position, CandidateSet candidates) {
            pending.addLast(position);
            CandidateSet saved = new CandidateOps(union);
            union.addAll(candidates);
            return saved;
        }

        /**
         * Tests the would-be union in `scratch`, so `union` is not changed.
         */
        private boolean fits(CandidateSet candidates) {
            scratch.assign(union);
            scratch.addAll(candidates);
            return scratch.size() <= targetSize;
        }

        private Set<Subset> collect() {
            // Fewer usable cells than the target size cannot form a match.
            if (candidatesByPosition.size() >= targetSize) {
                search(new ArrayDeque<>(candidatesByPosition.keySet()));
            }
            return results;
        }

        private boolean search(ArrayDeque<Position> remaining) {
            // Example: with target 2 and cells A{1,2}, B{1,2}, C{2,3}, pushing A then B gives 2
            // cells and {1,2}, which is recorded. C then fails `fits` because {1,2,3} is too many.
            if (pending.size() == targetSize && union.size() == targetSize) {
                results.add(new Subset(new HashSet<>(pending), new CandidateOps(union)));
                return allowAll;
            }
            while (!remaining.isEmpty()) {
                Position position = remaining.removeFirst();
                CandidateSet candidates = candidatesByPosition.get(position);
                if (fits(candidates)) {
                    CandidateSet saved = push(position, candidates);
                    // The copy lets each branch consider only the cells after the current one, so
                    // each combination is tried once. A false result unwinds every level.
                    if (!search(new ArrayDeque<>(remaining))) {
                        return false;
                    }
                    // Undoes `push` before trying the next cell at this depth.
                    pop(saved);
                }
            }
            return true;
        }

        private void pop(CandidateSet saved) {
            union.assign(saved);
            pending.removeLast();
        }
    }
}

/*
 * Decides whether a multiset of values can be spread over a cage's cells without putting two equal
 * values in cells that share a unique cage. For each unique cage in the given set it records the
 * cells of overlap. accepts then searches by backtracking, one value group at a time, and caches
 * the outcome per group-size pattern. All constraints must be added before the first accepts,
 * since cached outcomes are never recomputed.
 */
package app.puzzle;

import com.mimevel.util.Position;
import com.mimevel.util.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ValueAssigner {
    private final Set<Position> positions;
    private final Map<Position, Set<Set<Position>>> constraints = new HashMap<>();
    /**
     * Keyed on the size pattern from Digit.sizes, so tuples with the same repeat pattern share one
     * search.
     */
    private final Map<List<Integer>, Boolean> memo = new HashMap<>();
    /**
     * Scratch state for one search, reset by solve; maps each cell to the index of its value
     * group.
     */
    private Map<Position, Integer> assignment;
    private List<Integer> sizes;

    public ValueAssigner(Cage cage, Set<Cage> cages) {
        this.positions = cage.positions;
        for (Cage unique : cages)
            if (unique.unique)
                addConstraint(unique.positions);
    }

    private boolean assign(int digit, int i) {
        if (assignment.size() == positions.size())
            return true;

        // digit is the index into sizes, and i counts copies of that group placed so far.
        int groupSize = sizes.get(digit);
        // A group of one cannot clash with an equal value, so the search stops with success here
        // without placing it or any later group.
        if (groupSize == 1)
            return true;

        for (var position : positions) {
            if (canPlace(position, digit)) {
                assignment.put(position, digit);

                boolean result;
                // After the last copy of a group the next group starts at copy 1; otherwise
                // another copy of this group is placed. With sizes [2, 1] on three cells, two
                // cells get group 0 and then group 1 is reached.
                if (i == groupSize)
                    result = assign(digit + 1, 1);
                else
                    result = assign(digit, i + 1);

                if (result)
                    return true;

                // Backtrack so the cell is free for the next try.
                assignment.remove(position);
            }
        }

        return false;
    }

    private boolean canPlace(Position position, int digit) {
        if (assignment.containsKey(position))
            return false;

        var sets = constraints.get(position);
        if (sets == null)
            return true;

        for (var set : sets) {
            for (var pos : set)
                if (assignment.containsKey(pos) && assignment.get(pos) == digit)
                    return false;
        }

        return true;
    }

    private static Set newSet(Position p) {
        return new HashSet();
    }

    private Boolean solve(List sizes, List list) {
        assignment = new HashMap<>();
        this.sizes = sizes;
        return assign(0, 1);
    }

    public void addConstraint(Set<Position> positions) {
        Set<Position> intersection = Sets.intersection(this.positions, positions);
        // An overlap of one cell cannot hold two equal values, so it adds no constraint.
        if (intersection.size() <= 1)
            return;

        for (var pos : intersection)
            constraints.computeIfAbsent(pos, ValueAssigner::newSet).add(intersection);
    }


    boolean accepts(Digit digit) {
        if (positions.size() != digit.size())
            return false;

        // Unrestricted tuples skip the search.
        if (digit.isUnrestricted())
            return true;

        List<Integer> key = digit.sizes();
        return memo.computeIfAbsent(key, unused -> solve(key, unused));
    }

    public List<Digit> filterValid(Set<Digit> digits) {
        List<Digit> validDigits = new ArrayList<>();
        for (var digit : digits)
            if (accepts(digit))
                validDigits.add(digit);
        return validDigits;
    }
}

package app.puzzle;

import app.candidates.CandidateOps;
import app.candidates.CandidateSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One partition of a cage: the multiset of values that satisfies it, sorted ascending. Equal to
 * any list with the same values; ordered by its values, a shorter prefix first.
 */
public final class Digit extends AbstractList<Integer> implements Comparable<Digit> {
    private final int[] values;
    private final boolean unrestricted;

    public Digit(List<Integer> values) {
        this(values, false);
    }

    Digit(List<Integer> values, boolean unrestricted) {
        this.values = new int[values.size()];
        for (int i = 0; i < this.values.length; i++)
            this.values[i] = values.get(i);
        Arrays.sort(this.values);
        this.unrestricted = unrestricted;
    }

    @Override
    public Integer get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }

    public int sum() {
        int sum = 0;
        for (int v : values)
            sum += v;
        return sum;
    }

    public int product() {
        int product = 1;
        for (int v : values)
            product *= v;
        return product;
    }

    /**
     * The largest value minus all the others; for two values their distance.
     */
    public int difference() {
        int max = values[values.length - 1];
        return max - (sum() - max);
    }

    /**
     * The largest value divided by the product of the others, or -1 when that is not a whole
     * number.
     */
    public int quotient() {
        int max = values[values.length - 1];
        int others = max == 0 ? 0 : product() / max;
        if (others == 0 || max % others != 0)
            return -1;
        return max / others;
    }

    public int countOf(int value) {
        int count = 0;
        for (int v : values)
            if (v == value)
                count++;
        return count;
    }

    /**
     * True for the partitions of a cage without operator.
     */
    public boolean isUnrestricted() {
        return unrestricted;
    }

    /**
     * How often each distinct value occurs, largest count first; {1,1,3} gives [2,1].
     */
    public List<Integer> sizes() {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < values.length; ) {
            int j = i;
            while (j < values.length && values[j] == values[i])
                j++;
            sizes.add(j - i);
            i = j;
        }
        sizes.sort((a, b) -> b - a);
        return sizes;
    }

    /**
     * True when the placed values are a sub-multiset of this partition, so it is still possible.
     */
    public boolean isPresentIn(SortedIntList placed) {
        int i = 0;
        for (int p : placed) {
            while (i < values.length && values[i] < p)
                i++;
            if (i == values.length || values[i] != p)
                return false;
            i++;
        }
        return true;
    }

    /**
     * The values left once the placed ones are taken out, as a set.
     */
    public CandidateSet candidatesFor(SortedIntList placed) {
        return CandidateOps.fromValues(without(placed));
    }

    /**
     * This partition with one occurrence of each placed value removed.
     */
    public Digit without(List<Integer> placed) {
        List<Integer> rest = new ArrayList<>(this);
        for (Integer p : placed)
            rest.remove(p);
        return new Digit(rest);
    }

    /**
     * The values this partition shares with the list, each as often as both hold it.
     */
    public Digit intersect(List<Integer> other) {
        List<Integer> rest = new ArrayList<>(other);
        List<Integer> common = new ArrayList<>();
        for (int v : values)
            if (rest.remove((Integer) v))
                common.add(v);
        return new Digit(common);
    }

    public boolean intersects(CandidateSet candidates) {
        for (int v : values)
            if (candidates.contains(v))
                return true;
        return false;
    }

    /**
     * True when every value of the set is in this partition.
     */
    public boolean matches(CandidateSet candidates) {
        for (int c : candidates)
            if (countOf(c) == 0)
                return false;
        return true;
    }

    public CharSequence display() {
        StringBuilder sb = new StringBuilder();
        for (int v : values)
            sb.append(symbolOf(v));
        return sb;
    }

    /**
     * 0-9 as digits, 10-35 as letters A-Z.
     */
    public static char symbolOf(int value) {
        return value < 10 ? (char) ('0' + value) : (char) ('A' + value - 10);
    }

    @Override
    public int compareTo(Digit other) {
        int n = Math.min(values.length, other.values.length);
        for (int i = 0; i < n; i++) {
            if (values[i] != other.values[i])
                return Integer.compare(values[i], other.values[i]);
        }
        return Integer.compare(values.length, other.values.length);
    }
}

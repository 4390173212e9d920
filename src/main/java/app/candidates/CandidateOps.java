/*
 * Holds a set of digits 0 to 31 as one int bit mask, with bit d set when digit d is in the set.
 * Every operation is a bitwise step on that mask. The static factories build fresh sets and only
 * read their arguments.
 */
package app.candidates;

import java.util.List;

/**
 * The mutable candidate set, and the helpers that build new sets.
 */
public final class CandidateOps extends CandidateSet {
    private int mask;

    public CandidateOps() {
    }

    public CandidateOps(CandidateSet from) {
        this.mask = from.toMask();
    }

    @Override
    public int toMask() {
        return mask;
    }

    public void add(int digit) {
        if (digit < 0 || digit >= 32)
            throw new IllegalArgumentException();
        // Digit 3 sets bit 0b1000, and adding it again changes nothing.
        mask |= 1 << digit;
    }

    public void addAll(CandidateSet other) {
        mask |= other.toMask();
    }

    public void addDigits(List<Integer> digits) {
        // A bad digit throws partway through, leaving the earlier digits added.
        for (int digit : digits)
            add(digit);
    }

    public void remove(int digit) {
        // Unlike add, an out-of-range digit is ignored rather than rejected.
        if (digit >= 0 && digit < 32)
            mask &= ~(1 << digit);
    }

    public void removeAll(CandidateSet other) {
        mask &= ~other.toMask();
    }

    public void retainAll(CandidateSet other) {
        mask &= other.toMask();
    }

    public void intersect(CandidateSet other) {
        retainAll(other);
    }

    public void assign(CandidateSet other) {
        mask = other.toMask();
    }

    public void toggle(CandidateSet other) {
        // Symmetric difference: {1,2} toggled with {2,3} gives {1,3}.
        mask ^= other.toMask();
    }

    /**
     * Digits lo to hi, both included.
     */
    public static CandidateOps range(int lo, int hi) {
        CandidateOps set = new CandidateOps();
        // range(1, 9) gives mask 0x3FE. A lo above hi gives an empty set, and a hi of 32 or more
        // throws.
        for (int digit = lo; digit <= hi; digit++)
            set.add(digit);
        return set;
    }

    public static CandidateOps of(int a, int b, int c) {
        CandidateOps set = singleton(a);
        set.add(b);
        set.add(c);
        return set;
    }

    public static CandidateOps singleton(int digit) {
        CandidateOps set = new CandidateOps();
        set.add(digit);
        return set;
    }

    public static CandidateOps fromMask(int mask) {
        CandidateOps set = new CandidateOps();
        // Any int is taken as is, including bit 31, without the range check that add makes.
        set.mask = mask;
        return set;
    }

    public static CandidateOps fromValues(List<Integer> values) {
        CandidateOps set = new CandidateOps();
        set.addDigits(values);
        return set;
    }

    public static CandidateOps union(CandidateSet a, CandidateSet b) {
        return fromMask(a.toMask() | b.toMask());
    }

    public static CandidateOps intersect(CandidateSet a, CandidateSet b) {
        return fromMask(a.toMask() & b.toMask());
    }

    public static CandidateOps subtract(CandidateSet a, CandidateSet b) {
        // The digits of a that are not in b: {1,2,3} minus {2} gives {1,3}.
        return fromMask(a.toMask() & ~b.toMask());
    }
}

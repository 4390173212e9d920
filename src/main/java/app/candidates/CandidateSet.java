/*
 * Holds a set of digits 0 to 31 as the bits of one int from toMask, the only method a subclass
 * supplies. Every query, the ascending iterator, equality and hashing are derived from that mask,
 * so two implementations with the same mask are equal and hash alike. EMPTY has mask 0. The set
 * tests are bitwise: containsAll checks that no bit of the other mask lies outside this one.
 */
package app.candidates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A read-only set of digits, kept as a bit mask (bit d set = digit d present) and iterated in
 * ascending order. Equal content means equal sets, whatever the implementation.
 */
public abstract class CandidateSet implements Iterable<Integer> {

    public static final CandidateSet EMPTY = new CandidateSet() {
        @Override
        public int toMask() {
            return 0;
        }
    };

    public abstract int toMask();

    public boolean contains(int digit) {
        // The range check keeps 1 << digit from wrapping, since Java takes the shift count mod 32;
        // a digit out of range is simply reported as absent.
        return digit >= 0 && digit < 32 && (toMask() & (1 << digit)) != 0;
    }

    public boolean containsAll(CandidateSet other) {
        return (other.toMask() & ~toMask()) == 0;
    }

    public boolean isSubsetOf(CandidateSet other) {
        return other.containsAll(this);
    }

    public boolean intersects(CandidateSet other) {
        return (toMask() & other.toMask()) != 0;
    }

    public boolean isEmpty() {
        return toMask() == 0;
    }

    public int size() {
        return Integer.bitCount(toMask());
    }

    /**
     * The smallest digit; throws on an empty set.
     */
    public int min() {
        int mask = toMask();
        if (mask == 0)
            throw new NoSuchElementException();
        return Integer.numberOfTrailingZeros(mask);
    }

    public int max() {
        int mask = toMask();
        if (mask == 0)
            throw new NoSuchElementException();
        // For mask 0b10110, which is {1,2,4}, numberOfLeadingZeros gives 27, so the highest digit
        // is 31 - 27 = 4.
        return 31 - Integer.numberOfLeadingZeros(mask);
    }

    /**
     * The rank of the digit among the digits of this set, or -1 if absent.
     */
    public int indexOf(int digit) {
        if (!contains(digit))
            return -1;
        // Counts the set bits below digit: for {1,2,4} and digit 4, 0b10110 & 0b01111 = 0b00110,
        // which gives rank 2.
        return Integer.bitCount(toMask() & ((1 << digit) - 1));
    }

    public List<Integer> toList() {
        List<Integer> list = new ArrayList<>(size());
        for (int digit : this)
            list.add(digit);
        return list;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int rest = toMask();

            @Override
            public boolean hasNext() {
                return rest != 0;
            }

            @Override
            public Integer next() {
                if (rest == 0)
                    throw new NoSuchElementException();
                int digit = Integer.numberOfTrailingZeros(rest);
                // Clears the lowest set bit, which is the digit just returned, so each call yields
                // the next larger digit; the iterator works on the mask as it was when the
                // iterator was made.
                rest &= rest - 1;
                return digit;
            }
        };
    }

    @Override
    public final boolean equals(Object o) {
        return o == this || (o instanceof CandidateSet && ((CandidateSet) o).toMask() == toMask());
    }

    @Override
    public final int hashCode() {
        return toMask();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int digit : this) {
            // A length above 1 means a digit already follows the opening brace, so commas go only
            // between digits; an empty set prints {}.
            if (sb.length() > 1)
                sb.append(',');
            sb.append(digit);
        }
        return sb.append('}').toString();
    }
}

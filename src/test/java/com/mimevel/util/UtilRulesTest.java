/*
 * Checks Base642.decode on full groups, padding, embedded line breaks, the two non-letter
 * characters, an empty input and three malformed inputs. Also checks that the Sets difference,
 * intersection and union operations return new results without changing their first argument.
 * Finally, toSortedSet returns an already sorted set itself and builds a new set when given a
 * comparator.
 */
package com.mimevel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.junit.Test;

public class UtilRulesTest {

    /**
     * The ASCII bytes of s, used as the decoder's expected output.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void base64DecodesGroupsPaddingAndSkipsLineBreaks() {
        assertArrayEquals(ascii("Man"), Base642.decode("TWFu"));
        assertArrayEquals(ascii("Ma"), Base642.decode("TWE="));
        assertArrayEquals(ascii("M"), Base642.decode("TQ=="));
        // \n and \r\n between characters are skipped, so two groups split across lines decode as
        // one run.
        assertArrayEquals(ascii("ManMan"), Base642.decode("TW\nFu\r\nTWFu"));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Base642.decode("+/8="));
        // An empty string decodes to an empty array, not an error.
        assertArrayEquals(new byte[0], Base642.decode(""));
        // Three characters do not make a whole group, three padding characters are too many, and a
        // character after padding is not allowed; each throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Base642.decode("TWF"));
        assertThrows(IllegalArgumentException.class, () -> Base642.decode("T==="));
        assertThrows(IllegalArgumentException.class, () -> Base642.decode("TQ=x"));
    }

    @Test
    public void setOperationsLeaveInputsAndSortedSetsAreReused() {
        Set<Integer> a = new HashSet<>(Arrays.asList(1, 2, 3, 4));
        Set<Integer> b = new HashSet<>(Arrays.asList(3, 4, 5));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), Sets.difference(a, b));
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), Sets.intersection(a, b));
        // Intersection gives the same set with its arguments swapped.
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), Sets.intersection(b, a));
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5)), Sets.union(a, b));
        // a still holds its four elements after the three calls.
        assertEquals(4, a.size());

        SortedSet<Integer> sorted = Sets.toSortedSet(b);
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(sorted.toArray()));
        // A set that is already a SortedSet comes back as the same object, not a copy.
        assertSame(sorted, Sets.toSortedSet(sorted));
        // With a comparator, a new set is built in that order, here 5, 4, 3.
        SortedSet<Integer> reversed = Sets.toSortedSet(sorted, Comparator.reverseOrder());
        assertEquals(Arrays.asList(5, 4, 3), Arrays.asList(reversed.toArray()));
    }
}

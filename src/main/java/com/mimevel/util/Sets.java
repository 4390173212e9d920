/*
 * Set algebra helpers that return new HashSets, plus toSortedSet, which wraps elements in an
 * ArraySortedSet.
 */
package com.mimevel.util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

public class Sets {
    public static <T> Set<T> difference(Set<T> set1, Set<T> set2) {
        Set<T> result = new HashSet<>(set1.size());

        for (T s1 : set1) {
            if (!set2.contains(s1)) {
                result.add(s1);
            }
        }

        return result;
    }

    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2) {
        // Iterates the smaller set and probes the larger one, so the work scales with the smaller
        // size.
        if (set1.size() <= set2.size()) {
            return copyIntersection(set1, set2);
        } else {
            return copyIntersection(set2, set1);
        }
    }

    private static <T> Set<T> copyIntersection(Set<T> smallSet, Set<T> largeSet) {
        Set<T> result = new HashSet<>(smallSet.size());

        for (T s : smallSet) {
            if (largeSet.contains(s)) {
                result.add(s);
            }
        }

        return result;
    }

    public static <T extends Comparable<T>> SortedSet<T> toSortedSet(Set<T> elements) {
        return toSortedSet(elements, null);
    }

    public static <T extends Comparable<T>> SortedSet<T> toSortedSet(Set<T> elements, Comparator<T> comparator) {
        // An ArraySortedSet with the same comparator instance, compared by reference, is returned
        // as is; two null comparators also match, meaning natural order.
        if (elements instanceof ArraySortedSet && ((ArraySortedSet<T>) elements).comparator() == comparator) {
            return (ArraySortedSet<T>) elements;
        } else {
            return new ArraySortedSet<>(elements, comparator);
        }
    }

    public static <T> Set<T> union(Set<T> set1, Set<T> set2) {
        Set<T> result = new HashSet<>(set1);
        result.addAll(set2);
        return result;
    }
}

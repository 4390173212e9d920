/*
 * An immutable sorted set stored as a sorted array, where each instance views the half-open index
 * range [fromIndex, toIndex) of that array. The set-taking constructor copies and sorts once.
 * headSet, subSet and tailSet find their limits with the lowerBound binary search and return
 * either this object or a new view over the same shared array, so no elements are copied. Ordering
 * uses the comparator or, when it is null, the elements' natural ordering, and null elements are
 * rejected.
 */
package com.mimevel.util;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.stream.Stream;

final class ArraySortedSet<E> extends AbstractSet<E> implements SortedSet<E> {
    private final E[] elements;
    private final Comparator<E> comparator;
    private final int fromIndex;
    private final int toIndex;

    /**
     * Rejects null elements with NullPointerException before sorting; a null comparator sorts by
     * natural order, which requires the elements to be Comparable.
     */
    ArraySortedSet(Set<E> elements, Comparator<E> comparator) {
        this.elements = (E[]) elements.toArray();
        for (E e : this.elements) {
            Objects.requireNonNull(e);
        }

        Arrays.sort(this.elements, comparator);

        this.comparator = comparator;
        this.fromIndex = 0;
        this.toIndex = this.elements.length;
    }

    /**
     * Creates a view that shares the given array; the caller must pass an array already sorted by
     * comparator and indices with fromIndex <= toIndex inside its bounds.
     */
    ArraySortedSet(E[] elements, Comparator<E> comparator, int fromIndex, int toIndex) {
        this.elements = elements;
        this.comparator = comparator;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    /**
     * With a null comparator the first argument is cast to Comparable, so an element of an
     * unrelated type fails with ClassCastException.
     */
    private int compareElements(Object e1, E e2) {
        if (comparator != null) {
            return comparator.compare((E) e1, e2);
        } else {
            return ((Comparable<E>) e1).compareTo(e2);
        }
    }

    // Index of the first element not less than the given one
    private int lowerBound(E element) {
        Objects.requireNonNull(element);

        // Searches only this view's range, so the result always lies between fromIndex and
        // toIndex. With elements [2, 4, 6] over 0..3, lowerBound(4) gets m=1, which compares
        // equal, so r=1; then m=0 gives 4 > 2, so l=1, and it returns 1. lowerBound(5) returns 2
        // and lowerBound(7) returns 3.
        int l = fromIndex;
        int r = toIndex;
        while (l < r) {
            int m = (l + r) / 2;
            if (compareElements(element, elements[m]) <= 0) {
                r = m;
            } else {
                l = m + 1;
            }
        }

        return r;
    }

    @Override
    public Comparator<? super E> comparator() {
        return comparator;
    }

    @Override
    public boolean contains(Object o) {
        // Plain binary search that stops as soon as the comparison reports zero, so membership is
        // defined by the ordering, not by equals.
        Objects.requireNonNull(o);
        int l = fromIndex;
        int r = toIndex;
        while (l < r) {
            int m = (l + r) / 2;
            int result = compareElements(o, elements[m]);
            if (result < 0) {
                r = m;
            } else if (result > 0) {
                l = m + 1;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public E first() {
        if (fromIndex == toIndex) {
            throw new NoSuchElementException();
        }
        return elements[fromIndex];
    }

    /**
     * Sums the element hashes over this range only, which is the value the Set contract requires
     * equal sets to share.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = fromIndex; i < toIndex; i++) {
            hash += elements[i].hashCode();
        }
        return hash;
    }

    @Override
    public SortedSet<E> headSet(E toElement) {
        int endIndex = lowerBound(toElement);
        // A bound at toIndex means nothing would be cut off, so the same object is returned; a
        // toElement at or below the first element yields an empty view rather than an error.
        if (endIndex == toIndex) {
            return this;
        } else {
            return new ArraySortedSet<>(elements, comparator, fromIndex, endIndex);
        }
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator defines no remove, so the default Iterator.remove throws
        // UnsupportedOperationException; add, inherited from AbstractSet, also throws it.
        return new Iterator<E>() {
            private int index = fromIndex;

            @Override
            public boolean hasNext() {
                return index < toIndex;
            }

            @Override
            public E next() {
                if (index == toIndex) {
                    throw new NoSuchElementException();
                }

                return elements[index++];
            }
        };
    }

    @Override
    public E last() {
        if (fromIndex == toIndex) {
            throw new NoSuchElementException();
        }

        return elements[toIndex - 1];
    }

    @Override
    public int size() {
        return toIndex - fromIndex;
    }

    @Override
    public Spliterator<E> spliterator() {
        return Arrays.spliterator(elements, fromIndex, toIndex);
    }

    @Override
    public Stream<E> stream() {
        return Arrays.stream(elements, fromIndex, toIndex);
    }

    @Override
    public SortedSet<E> subSet(E fromElement, E toElement) {
        // Fails when fromElement is greater than toElement; equal bounds give an empty view, since
        // both limits resolve to the same index.
        if (compareElements(fromElement, toElement) > 0) {
            throw new IllegalArgumentException();
        }

        int startIndex = lowerBound(fromElement);
        int endIndex = lowerBound(toElement);
        if (startIndex > endIndex) {
            throw new IllegalArgumentException();
        }

        if (startIndex == fromIndex && endIndex == toIndex) {
            return this;
        } else {
            return new ArraySortedSet<>(elements, comparator, startIndex, endIndex);
        }
    }

    @Override
    public SortedSet<E> tailSet(E fromElement) {
        int startIndex = lowerBound(fromElement);
        if (startIndex == fromIndex) {
            return this;
        } else {
            return new ArraySortedSet<>(elements, comparator, startIndex, toIndex);
        }
    }

    @Override
    public Object[] toArray() {
        // Copies only the view's range, so the returned array never aliases the shared backing
        // array.
        Object[] array = new Object[toIndex - fromIndex];
        System.arraycopy(elements, fromIndex, array, 0, array.length);
        return array;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        int size = toIndex - fromIndex;
        // A too-small array is replaced by a new one of the same component type; a larger one gets
        // null right after the last element, as the Collection contract specifies.
        if (a.length < size) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
        }

        System.arraycopy(elements, fromIndex, a, 0, size);

        if (a.length > size) {
            a[size] = null;
        }

        return a;
    }
}

/*
 * Builds, once, an ordered list with duplicates dropped, alongside a map from each item to its
 * position. List reads go to the list, while membership and index lookups go to the map. Both are
 * filled together in the constructor and never changed afterwards.
 */
package com.mimevel.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * An immutable list without duplicates that is also a set: contains and indexOf look up a hash
 * index. Order is the order given to of().
 */
public final class UniqueList<T> extends AbstractList<T> implements Set<T> {
    private final List<T> items;
    private final Map<T, Integer> index;

    private UniqueList(Collection<? extends T> items) {
        this.items = new ArrayList<>(items.size());
        // Capacity of twice the item count keeps the map under the default load factor, so it
        // never rehashes while being filled.
        this.index = new HashMap<>(items.size() * 2);
        for (T item : items) {
            // The first occurrence wins: for [a, b, a] the list is [a, b] and a maps to 0.
            if (!index.containsKey(item)) {
                index.put(item, this.items.size());
                this.items.add(item);
            }
        }
    }

    public static <T> UniqueList<T> of(Collection<? extends T> items) {
        return new UniqueList<>(items);
    }

    @Override
    public T get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean contains(Object o) {
        return index.containsKey(o);
    }

    @Override
    public int indexOf(Object o) {
        Integer i = index.get(o);
        return i == null ? -1 : i;
    }

    @Override
    public int lastIndexOf(Object o) {
        // No item appears twice, so its last index is its first.
        return indexOf(o);
    }

    @Override
    public Spliterator<T> spliterator() {
        // Reports ORDERED and DISTINCT so streams can rely on both the order and the uniqueness.
        return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.DISTINCT);
    }
}

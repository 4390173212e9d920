/*
 * Copies a collection into a new list in iteration order, throws NullPointerException at the first
 * null item, and returns a read-only view of that copy.
 */
package com.mimevel.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UnmodifiableLists {

    public static <I> List<I> unmodifiableCopy(Collection<I> collection) {
        List<I> list = new ArrayList<>(collection.size());
        for (I item : collection) {
            list.add(Objects.requireNonNull(item));
        }

        return Collections.unmodifiableList(list);
    }
}

/*
 * An iterator that pulls elements one at a time from computeNext and holds at most one
 * looked-ahead element between hasNext and next. A null from computeNext marks the end, so null
 * elements cannot be produced. Because the end is not remembered, every later hasNext calls
 * computeNext again.
 */
package com.mimevel.util;

import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class BufferedIterator<T> implements Iterator<T> {
    private @Nullable T next = null;

    @Override
    public final boolean hasNext() {
        if (next == null) {
            next = computeNext();
        }

        return next != null;
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        T result = next;
        next = null;
        return result;
    }

    // Returns null when there are no more elements
    protected abstract @Nullable T computeNext();
}

/*
 * Copies an array into a new set and returns an unmodifiable view of it, throwing
 * NullPointerException on a null element and IllegalArgumentException on a repeated one.
 */
package app.puzzle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ImmutableSets {
    public static <T> Set<T> unmodifiableSetOf(T[] elements) {
        Set<T> result = new HashSet<>(elements.length);
        for (T element : elements)
            if (!result.add(Objects.requireNonNull(element)))
                throw new IllegalArgumentException("duplicate element: " + element);
        return Collections.unmodifiableSet(result);
    }
}

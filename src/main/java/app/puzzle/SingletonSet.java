/*
 * Builds a one-element unmodifiable set via ImmutableSets, which rejects a null element.
 */
package app.puzzle;

import java.util.Set;

public final class SingletonSet {
    @SuppressWarnings("unchecked")
    public static <T> Set<T> singleton(T element) {
        return ImmutableSets.unmodifiableSetOf((T[]) new Object[]{element});
    }
}

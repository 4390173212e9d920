package app.puzzle;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * An unmodifiable copy that keeps the iteration order of the source.
     */
    static <T> Set<T> toSet(Collection<T> items) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(items));
    }
}

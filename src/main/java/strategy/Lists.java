package strategy;

import java.util.List;

/**
 * Passes a two-element list through to puzzle.Lists.
 */
public final class Lists {

    public static <T> List<T> of(T t1, T t2) {
        return puzzle.Lists.of(t1, t2);
    }
}

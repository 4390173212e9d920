package strategy;

import java.util.List;

/**
 * Passes a two-element list through to List.of.
 */
public final class Lists {

    public static <T> List<T> of(T t1, T t2) {
        return List.of(t1, t2);
    }
}

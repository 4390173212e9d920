/*
 * Static helper that wraps two given elements in an unmodifiable set through ImmutableSets.
 */
package calc.presenter;

import app.puzzle.ImmutableSets;

import java.util.Set;

public final class SetOfPair3 {
    public static Set of(Object e1, Object e2) {
        return ImmutableSets.unmodifiableSetOf(new Object[]{e1, e2});
    }
}

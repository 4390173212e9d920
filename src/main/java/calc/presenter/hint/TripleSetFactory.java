/*
 * Passes three objects to ImmutableSets.unmodifiableSetOf and returns the result as a raw Set.
 */
package calc.presenter.hint;

import app.puzzle.ImmutableSets;

import java.util.Set;

public final class TripleSetFactory {

    public static Set tripleSet(Object a, Object b, Object c) {
        return ImmutableSets.unmodifiableSetOf(new Object[]{a, b, c});
    }
}

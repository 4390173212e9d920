/*
 * Builds an unmodifiable, raw-typed set from three objects through ImmutableSets.
 */
package calc.presenter.hint;

import app.puzzle.ImmutableSets;

import java.util.Set;

public final class SetOfThree {

    public static Set of(Object t1, Object t2, Object t3) {
        return ImmutableSets.unmodifiableSetOf(new Object[]{t1, t2, t3});
    }
}

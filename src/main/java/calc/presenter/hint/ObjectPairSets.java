/*
 * Builds a raw Set of two objects through ImmutableSets.unmodifiableSetOf.
 */
package calc.presenter.hint;

import app.puzzle.ImmutableSets;

import java.util.Set;

public final class ObjectPairSets {

    public static Set pairSet(Object a, Object b) {
        return ImmutableSets.unmodifiableSetOf(new Object[]{a, b});
    }
}

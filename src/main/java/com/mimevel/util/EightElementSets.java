/*
 * Packs its eight arguments, in order, into one new array and returns whatever
 * ImmutableSets.unmodifiableSetOf builds from it, typed as a raw Set.
 */
package com.mimevel.util;

import app.puzzle.ImmutableSets;

import java.util.Set;

public final class EightElementSets {

    public static Set as(Object t1,
                         Object t2,
                         Object t3,
                         Object t4,
                         Object t5,
                         Object t6,
                         Object t7,
                         Object t8) {

        return ImmutableSets.unmodifiableSetOf(new Object[]{t1, t2, t3, t4, t5, t6, t7, t8});
    }
}

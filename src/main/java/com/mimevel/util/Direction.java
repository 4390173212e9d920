/*
 * Grid directions with their opposites and quarter turns clockwise; all() hands out one shared
 * read-only list of the constants in declaration order.
 */
package com.mimevel.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The four grid directions between neighbouring cells.
 */
public enum Direction {
    LEFT, RIGHT, UP, DOWN;

    /**
     * Built once, so all() returns the same list without copying values() on each call, and
     * callers cannot change it.
     */
    private static final List<Direction> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    public static List<Direction> all() {
        return ALL;
    }

    public Direction opposite() {
        switch (this) {
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case UP:
                return DOWN;
            // Only DOWN reaches here.
            default:
                return UP;
        }
    }

    /**
     * A quarter turn clockwise: RIGHT, DOWN, LEFT, UP, RIGHT.
     */
    public Direction next() {
        switch (this) {
            case RIGHT:
                return DOWN;
            case DOWN:
                return LEFT;
            case LEFT:
                return UP;
            // Only UP reaches here, which closes the clockwise cycle.
            default:
                return RIGHT;
        }
    }
}

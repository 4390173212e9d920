package com.mimevel.util;

/**
 * Measures time from its creation; toString gives the elapsed milliseconds.
 */
public final class Stopwatch {
    private final long start = System.nanoTime();

    @Override
    public String toString() {
        return (System.nanoTime() - start) / 1_000_000 + " ms";
    }
}

package com.mimevel.util;

import java.util.function.BiConsumer;

/**
 * Visits every cell of a width x height grid that a straight line between two cells crosses
 * (Bresenham), each with its x and y.
 */
public final class LineRasterizer {
    private final int width;
    private final int height;
    private final BiConsumer<Integer, Integer> visitor;

    public LineRasterizer(int width, int height, BiConsumer<Integer, Integer> visitor) {
        this.width = width;
        this.height = height;
        this.visitor = visitor;
    }

    public void drawLine(int x0, int y0, int x1, int y1) {
        final int dx = Math.abs(x1 - x0);
        final int dy = -Math.abs(y1 - y0);
        final int sx = x0 < x1 ? 1 : -1;
        final int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            if (x0 >= 0 && y0 >= 0 && x0 < width && y0 < height) {
                visitor.accept(x0, y0);
            }
            if (x0 == x1 && y0 == y1) {
                return;
            }
            final int e2 = 2 * error;
            if (e2 >= dy) {
                error += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }
}

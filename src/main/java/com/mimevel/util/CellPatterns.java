/*
 * Builds sets of grid Positions starting from or around a cell: straight and diagonal runs,
 * rectangles, and fixed neighbour shapes. Runs and rectangles add to row and column through
 * Position.of, while the fixed shapes list offsets through Position.offset. No bounds are checked
 * here, so cells may lie outside any board.
 */
package com.mimevel.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class CellPatterns {
    /**
     * Moves along the row, changing only the column; shiftColumn below does the reverse.
     */
    private static Position shiftRow(Position cell, int shift) {
        return Position.of(cell.row, cell.column + shift);
    }

    private static Position shiftColumn(Position cell, int shift) {
        return Position.of(cell.row + shift, cell.column);
    }

    /**
     * Step i is i rows down and slope*i columns across; e.g. from (2, 3) with slope -1 and length
     * 3 it yields (2, 3), (3, 2) and (4, 1), and slope 0 matches columnRange.
     */
    private static Position diagonalStep(Position cell, int slope, int i) {
        return Position.of(cell.row + i, cell.column + slope * i);
    }

    /**
     * length cells of one row, from c rightwards. A length of zero or less gives an empty set.
     */
    public static Set<Position> rowRange(Position c, int length) {
        return IntStream.range(0, length)
                .mapToObj(i -> shiftRow(c, i))
                .collect(Collectors.toSet());
    }

    /**
     * length cells of one column, from c downwards.
     */
    public static Set<Position> columnRange(Position c, int length) {
        return IntStream.range(0, length)
                .mapToObj(i -> shiftColumn(c, i))
                .collect(Collectors.toSet());
    }

    public static Set<Position> diagonalRange(Position c, int length, int slope) {
        return IntStream.range(0, length)
                .mapToObj(i -> diagonalStep(c, slope, i))
                .collect(Collectors.toSet());
    }

    public static Set<Position> outerRing(Position c) {
        // Set.of gives an unmodifiable set and throws IllegalArgumentException if two entries are
        // equal, so each offset must yield a distinct cell; the centre cell itself is included,
        // unlike in knightMoves and kingNeighbors.
        return Set.of(c,
                c.offset(-3, 0),
                c.offset(-2, 2),
                c.offset(0, 3),
                c.offset(2, 2),
                c.offset(3, 0),
                c.offset(2, -2),
                c.offset(0, -3),
                c.offset(-2, -2));
    }

    public static Set<Position> knightMoves(Position cell) {
        return Set.of(
                cell.offset(2, 1),
                cell.offset(2, -1),
                cell.offset(-2, 1),
                cell.offset(-2, -1),
                cell.offset(1, 2),
                cell.offset(1, -2),
                cell.offset(-1, 2),
                cell.offset(-1, -2)
        );
    }

    public static Set<Position> kingNeighbors(Position cell) {
        // The eight surrounding cells, without the cell itself.
        return Set.of(
                cell.offset(0, 1),
                cell.offset(0, -1),
                cell.offset(1, 0),
                cell.offset(-1, 0),
                cell.offset(1, 1),
                cell.offset(1, -1),
                cell.offset(-1, 1),
                cell.offset(-1, -1)
        );
    }

    public static Set<Position> square(Position start, int edge) {
        return rectangle(start, edge, edge);
    }

    /**
     * height rows from start.row and width columns from start.column.
     */
    public static Set<Position> rectangle(Position start, int width, int height) {
        Set<Position> cells = new HashSet<>();

        // A zero or negative width or height leaves the set empty; e.g. start (1, 1) with width 2
        // and height 1 gives (1, 1) and (1, 2).
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                cells.add(Position.of(start.row + i, start.column + j));
            }
        }

        return cells;
    }
}

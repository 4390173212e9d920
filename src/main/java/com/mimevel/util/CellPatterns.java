package com.mimevel.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class CellPatterns {
    /**
     * This changes the column coordinate only, so it steps along a row.
     */
    private static Cell shiftRow(Cell cell, int shift) {
        return Cell.of(cell.column + shift, cell.row);
    }

    /**
     * This changes the row coordinate only, so it steps down a column.
     */
    private static Cell shiftColumn(Cell cell, int shift) {
        return Cell.of(cell.column, cell.row + shift);
    }

    /**
     * For example, from (0,0) slope 1 gives (1,1) and (2,2), while slope -1 gives (1,-1) and
     * (2,-2).
     */
    private static Cell diagonalStep(Cell cell, int slope, int i) {
        return Cell.of(cell.column + i, cell.row + slope * i);
    }

    /**
     * A length of zero or less gives an empty set.
     */
    public static Set<Cell> rowRange(Cell c, int length) {
        return IntStream.range(0, length)
                .mapToObj(i -> shiftRow(c, i))
                .collect(Collectors.toSet());
    }

    public static Set<Cell> columnRange(Cell c, int length) {
        return IntStream.range(0, length)
                .mapToObj(i -> shiftColumn(c, i))
                .collect(Collectors.toSet());
    }

    public static Set<Cell> diagonalRange(Cell c, int length, int slope) {
        return IntStream.range(0, length)
                .mapToObj(i -> diagonalStep(c, slope, i))
                .collect(Collectors.toSet());
    }

    public static Set<Cell> outerRing(Cell c) {
        // Unlike knightMoves and kingNeighbors, the result includes the centre cell. Set.of
        // rejects duplicates and returns an immutable set.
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

    public static Set<Cell> knightMoves(Cell cell) {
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

    public static Set<Cell> kingNeighbors(Cell cell) {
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

    public static Set<Cell> square(Cell start, int edge) {
        return rectangle(start, edge, edge);
    }

    public static Set<Cell> rectangle(Cell start, int width, int height) {
        // The result is a mutable HashSet, unlike the Set.of results above.
        Set<Cell> cells = new HashSet<>();

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                cells.add(Cell.of(start.column + i, start.row + j));
            }
        }

        return cells;
    }
}

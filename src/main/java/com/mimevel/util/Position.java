/*
 * Immutable row and column coordinate for grid cells, with a cache so that of() returns one shared
 * instance per cell for rows and columns 0 to 15. The neighbour methods all route back through
 * of(), so in-range results come from the cache and out-of-range results are new objects that
 * still compare equal by value. The constants A1 to I9 cover a nine-by-nine block, with the letter
 * for the row and the digit for the column plus one, matching toString.
 */
package com.mimevel.util;

import java.util.Comparator;

public final class Position implements Comparable<Position> {

    /**
     * Orders by column first, then row, unlike compareTo, which orders by row first; e.g. A2 (0,1)
     * sorts after B1 (1,0) here but before it under compareTo.
     */
    public static final Comparator<Position> COLUMN_THEN_ROW = Comparator.comparingInt(Position::getColumn)
            .thenComparingInt(Position::getRow);
    /**
     * Indexed [row][column]. Static initialisers run top to bottom, so the filling block must stay
     * above the named constants; placed below them, of() would hand those constants null entries.
     */
    private static final Position[][] CACHE = new Position[16][16];

    static {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                CACHE[x][y] = new Position(x, y);
            }
        }
    }

    public final int row;
    public final int column;

    private Position(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * Returns the cached instance when both coordinates are in 0..15, else a new one; e.g. of(2,
     * 4) is always the same object as C5, while of(-1, 0) allocates on each call, so compare
     * positions with equals rather than ==.
     */
    public static Position of(int row, int column) {
        if ((0 <= row && row < 16 && 0 <= column && column < 16)) {
            return CACHE[row][column];
        } else {
            return new Position(row, column);
        }
    }

    public static final Position A1 = of(0, 0);
    public static final Position A2 = of(0, 1);
    public static final Position A3 = of(0, 2);
    public static final Position A4 = of(0, 3);
    public static final Position A5 = of(0, 4);
    public static final Position A6 = of(0, 5);
    public static final Position A7 = of(0, 6);
    public static final Position A8 = of(0, 7);
    public static final Position A9 = of(0, 8);
    public static final Position B1 = of(1, 0);
    public static final Position B2 = of(1, 1);
    public static final Position B3 = of(1, 2);
    public static final Position B4 = of(1, 3);
    public static final Position B5 = of(1, 4);
    public static final Position B6 = of(1, 5);
    public static final Position B7 = of(1, 6);
    public static final Position B8 = of(1, 7);
    public static final Position B9 = of(1, 8);
    public static final Position C1 = of(2, 0);
    public static final Position C2 = of(2, 1);
    public static final Position C3 = of(2, 2);
    public static final Position C4 = of(2, 3);
    public static final Position C5 = of(2, 4);
    public static final Position C6 = of(2, 5);
    public static final Position C7 = of(2, 6);
    public static final Position C8 = of(2, 7);
    public static final Position C9 = of(2, 8);
    public static final Position D1 = of(3, 0);
    public static final Position D2 = of(3, 1);
    public static final Position D3 = of(3, 2);
    public static final Position D4 = of(3, 3);
    public static final Position D5 = of(3, 4);
    public static final Position D6 = of(3, 5);
    public static final Position D7 = of(3, 6);
    public static final Position D8 = of(3, 7);
    public static final Position D9 = of(3, 8);
    public static final Position E1 = of(4, 0);
    public static final Position E2 = of(4, 1);
    public static final Position E3 = of(4, 2);
    public static final Position E4 = of(4, 3);
    public static final Position E5 = of(4, 4);
    public static final Position E6 = of(4, 5);
    public static final Position E7 = of(4, 6);
    public static final Position E8 = of(4, 7);
    public static final Position E9 = of(4, 8);
    public static final Position F1 = of(5, 0);
    public static final Position F2 = of(5, 1);
    public static final Position F3 = of(5, 2);
    public static final Position F4 = of(5, 3);
    public static final Position F5 = of(5, 4);
    public static final Position F6 = of(5, 5);
    public static final Position F7 = of(5, 6);
    public static final Position F8 = of(5, 7);
    public static final Position F9 = of(5, 8);
    public static final Position G1 = of(6, 0);
    public static final Position G2 = of(6, 1);
    public static final Position G3 = of(6, 2);
    public static final Position G4 = of(6, 3);
    public static final Position G5 = of(6, 4);
    public static final Position G6 = of(6, 5);
    public static final Position G7 = of(6, 6);
    public static final Position G8 = of(6, 7);
    public static final Position G9 = of(6, 8);
    public static final Position H1 = of(7, 0);
    public static final Position H2 = of(7, 1);
    public static final Position H3 = of(7, 2);
    public static final Position H4 = of(7, 3);
    public static final Position H5 = of(7, 4);
    public static final Position H6 = of(7, 5);
    public static final Position H7 = of(7, 6);
    public static final Position H8 = of(7, 7);
    public static final Position H9 = of(7, 8);
    public static final Position I1 = of(8, 0);
    public static final Position I2 = of(8, 1);
    public static final Position I3 = of(8, 2);
    public static final Position I4 = of(8, 3);
    public static final Position I5 = of(8, 4);
    public static final Position I6 = of(8, 5);
    public static final Position I7 = of(8, 6);
    public static final Position I8 = of(8, 7);
    public static final Position I9 = of(8, 8);

    /**
     * Row-major: a negative result means this cell is on an earlier row, or on the same row
     * further left; e.g. B3 against B1 gives 2 - 0 = 2.
     */
    @Override
    public int compareTo(Position other) {
        int rowResult = row - other.row;
        if (rowResult != 0) {
            return rowResult;
        } else {
            return column - other.column;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares by value, which matters outside the cached range, where two equal coordinates
        // are distinct objects.
        return (o == this) || (o instanceof Position
                && row == ((Position) o).row
                && column == ((Position) o).column);
    }

    public Position down() {
        return Position.of(row + 1, column);
    }

    private static int getColumn(Position position) {
        return position.column;
    }

    private static int getRow(Position position) {
        return position.row;
    }

    @Override
    public int hashCode() {
        // Depends only on row and column, so it agrees with equals; e.g. B3 (1,2) hashes to 1 * 31
        // + 2 = 33.
        return row * 31 + column;
    }

    /**
     * Neighbours can leave the grid: A1.left() gives row 0, column -1, an uncached instance that
     * prints as 0x-1, not null.
     */
    public Position left() {
        return Position.of(row, column - 1);
    }

    /**
     * Adds both offsets and goes through of(); e.g. B2.offset(1, -1) is row 2, column 0, the
     * cached C1.
     */
    public Position offset(int rowOffset, int columnOffset) {
        return Position.of(row + rowOffset, column + columnOffset);
    }

    /**
     * Any value other than the four directions reaches the default and throws
     * IllegalStateException.
     */
    public Position step(Direction direction) {
        // Switching on a null direction throws NullPointerException before any case is tried.
        switch (direction) {
            case LEFT:
                return left();
            case RIGHT:
                return right();
            case UP:
                return up();
            case DOWN:
                return down();
            default:
                throw new IllegalStateException(); // Unreachable
        }
    }

    public Position right() {
        return Position.of(row, column + 1);
    }

    public Position up() {
        return Position.of(row - 1, column);
    }

    /**
     * Delegates to toString, so cells outside the letter range get the numeric row x column form.
     */
    public String toCellName() {
        return toString();
    }

    @Override
    public String toString() {
        // The letter form covers rows and columns 0..25, using letter A plus row and column plus
        // one, e.g. row 2, column 4 gives C5; anything else prints as row x column, e.g. -1x3.
        return row >= 0 && row <= 25 && column >= 0 && column <= 25 ? String.valueOf((char) ('A' + row)) + (column + 1) : (row + "x" + column);
    }
}

package app.region;

import com.mimevel.util.CellPatterns;
import com.mimevel.util.Position;

import java.util.Set;

/**
 * The region shapes of ConstraintParser.
 */
public final class Regions {
    private Regions() {
    }

    public static Region rectangle(Position topLeft, int height, int width) {
        return new Region(CellPatterns.rectangle(topLeft, width, height));
    }

    /**
     * size cells down one column from topLeft.
     */
    public static Region sized(Position topLeft, int size) {
        return new Region(CellPatterns.columnRange(topLeft, size));
    }

    /**
     * number cells along one row from topLeft.
     */
    public static Region numbered(Position topLeft, int number) {
        return new Region(CellPatterns.rowRange(topLeft, number));
    }

    public static Region fromCells(Set<Position> cells) {
        return new Region(cells);
    }
}

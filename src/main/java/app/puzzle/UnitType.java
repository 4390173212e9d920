package app.puzzle;

/**
 * The kind of unit PuzzleBuilder.addUnit registers.
 */
public enum UnitType {
    ROW, COLUMN, CAGE, AREA, BOX, COLOR, DIAGONAL, DOTS
}

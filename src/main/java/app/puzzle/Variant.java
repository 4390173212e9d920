/*
 * Rule variants that a PuzzleBuilder records and the renderer checks.
 */
package app.puzzle;

public enum Variant {
    X,
    HYPER,
    ASTERISK,
    KNIGHT,
    KING,
    RESTRICTIONS,
}

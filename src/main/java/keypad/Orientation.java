package keypad;

/**
 * How the keypad (and the game layout around it) is laid out; AUTOMATIC follows the space given.
 */
public enum Orientation {
    AUTOMATIC,
    HORIZONTAL,
    VERTICAL,
}

package app.navigation;

/**
 * The direction of a navigation change.
 */
public enum Direction {
    FORWARD, BACKWARD, REPLACE, RESTORE
}

/*
 * Holds a single integer constant written as a literal instead of being read from R.
 */
package app.ids;

public final class ColorIds {
    public static final int colorId    = 2131100318;
}

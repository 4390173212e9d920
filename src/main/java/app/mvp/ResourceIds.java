/*
 * Holds two integer resource identifiers as compile-time constants.
 */
package app.mvp;

public final class ResourceIds {
    public static final int iconAltRes = 2130837538;
    public static final int iconId = 2130837539;
}

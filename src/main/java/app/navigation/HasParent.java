/*
 * Marks a location that names a parent, which Navigator searches the back stack for when going up.
 */
package app.navigation;

public interface HasParent {
    ParcelUtil getParent();
}

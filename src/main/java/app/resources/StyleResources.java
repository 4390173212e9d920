/*
 * Holds a single style resource id as a compile-time integer constant.
 */
package app.resources;

public final class StyleResources {

	public static final int styleResId = 2131952758;
}

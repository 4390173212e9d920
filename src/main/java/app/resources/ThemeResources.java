/*
 * Holds a single theme resource id as a compile-time integer constant.
 */
package app.resources;

public final class ThemeResources {

	public static final int themeResId = 2130968922;
}

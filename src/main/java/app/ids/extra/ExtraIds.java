/*
 * Holds one public integer identifier constant.
 */
package app.ids.extra;

public final class ExtraIds {

	public static final int onlyId = 2130969576;
}

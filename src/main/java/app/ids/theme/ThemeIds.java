/*
 * Holds three public integer identifier constants grouped under one class.
 */
package app.ids.theme;

public final class ThemeIds {

	public static final int firstId=2130968634;
	public static final int secondId=2130969256;
	public static final int thirdId=2130969473;
}

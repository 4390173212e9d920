/*
 * Holds three public integer identifier constants grouped under one class.
 */
package app.ids2;

public final class ResourceIds {

	public static final int firstId = 2131427330;
	public static final int secondId=2131427355;
	public static final int thirdId=2131427367;
}

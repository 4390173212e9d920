/*
 * Holds a shared key that SettingsActivity compares fragment names against to open the ads screen.
 */
package calc.app;

public final class AppConstants {

    public static final String PREFS_ADS = "calc.prefs.PREFS_ADS";
}

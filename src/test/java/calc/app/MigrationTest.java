/*
 * Checks what AppLauncher.start does to stored data according to the version code recorded in
 * AppPreferences. The fresh-install case starts with nothing stored and expects the default style
 * and the XML setting defaults. The upgrade case records version 4 and sets the installed version
 * to 6. It seeds an old-style style, size preference and raw database row, then checks each one
 * after start. A plain, unstarted Activity serves only as the Context for preferences and the
 * database.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;

import calc.widget.StyleVariant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Version migration, run by the start (AppLauncher -> UpdateHelper.checkUpgrade).
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The activity is built but never started; only its Context, package manager and database
        // paths are used.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void freshInstallGetsStyleTwoAndTheSettingsDefaults() {
        // Nothing is stored beforehand, so the launcher treats this as a fresh install.
        new AppLauncher(activity).start();

        assertEquals(StyleVariant.STYLE_2, AppPreferences.getInstance(activity).getPuzzleViewStyle());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("sound_effects"));
    }

    @Test
    public void upgradeFromVersionFourRenamesGamesStyleAndSize() {
        // Sets the installed package's version code to 6 through Robolectric's package info.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 6;
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // A stored version of 4 against an installed 6 makes the start run the upgrade steps.
        prefs.setAppVersionCode(4);
        prefs.setPuzzleViewStyle(StyleVariant.STYLE_2);
        // An old 4x4 size choice under the empty base, which the upgrade is expected to move to
        // 05x05.
        prefs.setPuzzleSize(PuzzleUri.ofBase(""), "04x04");
        GameDatabase games = GameDatabase.getInstance(activity);
        // Any query opens the database, so the cp.db file exists before the row is inserted
        // directly below.
        games.countUnsolved();
        // Writes a games row in the old form, with the plain scheme "a", bypassing GameDatabase.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("cp.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues row = new ContentValues();
            row.put("scheme", "a");
            row.put("base", "/05x05/abc/l3");
            row.put("entity", "7");
            row.put("timer", 1000);
            row.put("solved", 0);
            row.put("reset", 0);
            row.put("modified", 1L);
            row.put("slot", 1);
            db.insert("games", null, row);
        }

        new AppLauncher(activity).start();

        // After the upgrade the same row's scheme reads "a!v4", while base and entity are
        // unchanged.
        assertEquals(new PuzzleUri("a!v4", "/05x05/abc/l3", "7"), games.newUnfilteredQuery().first().getUri());
        assertEquals(StyleVariant.STYLE_1, prefs.getPuzzleViewStyle());
        assertEquals("05x05", prefs.getPuzzleSize(PuzzleUri.ofBase(""), null));
        // The value returned by writing 6 shows that the start already recorded version 6.
        assertEquals(6, prefs.setAppVersionCode(6));
    }
}

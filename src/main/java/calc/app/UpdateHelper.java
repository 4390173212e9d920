/*
 * Checks the app version on each call. It records the current version code; on a first install it
 * sets the view style and the XML preference defaults. On an upgrade it runs each migration step
 * above the old version, in ascending order, and then reapplies the XML defaults. The steps change
 * stored settings and delete or rewrite saved games in the game database.
 */
package calc.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;

import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;
import com.mimevel.util.AppVersion;

class UpdateHelper {

    private static final Logger LOG = LoggerFactory.getLogger("UpdateHelper");

    private final Context context;
    private final AppPreferences settings;
    private final GameDatabase puzzleStore;

    public UpdateHelper(Context context) {
        this.context = context;
        this.settings = AppPreferences.getInstance(context);
        this.puzzleStore = GameDatabase.getInstance(context);
    }

    public void checkUpgrade() {
        long currentVersion = AppVersion.getVersionCode(context);
        // Stores the current code and returns the previous one; a result of 0 is treated as a
        // first install.
        long lastVersion = settings.setAppVersionCode(currentVersion);

        if (lastVersion == 0L) {
            // first startup
            LOG.info("New app installation!");
            settings.setPuzzleViewStyle(StyleVariant.STYLE_2);
            updateXmlDefaults();
            return;
        }
        if (currentVersion == lastVersion) return;

        LOG.info("Updating app from version {} to version {}", lastVersion, currentVersion);

        // The steps add up. An update from 3 runs v4, v5 and v6 in that order, and one from 5 runs
        // only v6. A lower current version skips every step but still reapplies the defaults.
        if (lastVersion < 4) upgradeToV4();
        if (lastVersion < 5) upgradeToV5();
        if (lastVersion < 6) upgradeToV6();

        updateXmlDefaults();
    }

    private void upgradeToV4() {
        LOG.info("Updating to version 4");
        // Deletes every game, so an update from below 4 leaves no games for the v5 and v6 URI
        // migrations.
        deleteAllGames();
    }

    private void upgradeToV5() {
        LOG.info("Updating to version 5");
        updateViewStyle();
        updatePuzzleUrisV4();
    }

    private void upgradeToV6() {
        LOG.info("Updating to version 6");
        updateLastUsedSize();
        updatePuzzleUrisV5();
    }

    private void deleteAllGames() {
        LOG.info("Outdated version! Deleting all games!");
        puzzleStore.resetMatching(UpdateHelper::acceptAll);
    }

    private void updatePuzzleUrisV4() {
        LOG.info("Updating puzzle URIs");
        puzzleStore.updateGames(this::migrateUrlsV4);
    }

    private void updatePuzzleUrisV5() {
        LOG.info("Updating puzzle URIs");
        puzzleStore.updateGames(this::migrateUrlsV5);
    }

    private void updateViewStyle() {
        LOG.info("Updating BelraRaViewStyle constants");
        settings.setPuzzleViewStyle(StyleVariant.STYLE_1);
    }

    private void updateXmlDefaults() {
        // Passing true reads the defaults again on every call; PreferenceManager fills only keys
        // that have no value yet and does not overwrite user choices.
        PreferenceManager.setDefaultValues(context, R.xml.settings, true);
        PreferenceManager.setDefaultValues(context, R.xml.settings_ads, true);
    }

    private void updateLastUsedSize() {
        LOG.info("Updating last used puzzle size");
        PuzzleUri baseUri = PuzzleUri.ofBase("");
        String lastUsedSize = settings.getPuzzleSize(baseUri, null);
        // Only an exact "04x04" moves to "05x05"; any other or missing size is left as it is.
        if ("04x04".equals(lastUsedSize)) {
            settings.setPuzzleSize(baseUri, "05x05");
        }
    }

    private static boolean acceptAll(BelraRaGameState game) {
        return true;
    }

    private PuzzleUri migrateUrlsV4(PuzzleUri uri) {
        // A legacy URI has scheme "a"; it gets "a!v4" in the scheme position, with path and
        // version unchanged.
        if (isLegacyUrl(uri)) {
            uri = withVersion(uri, "a!v4");
        }

        return uri;
    }

    private PuzzleUri migrateUrlsV5(PuzzleUri uri) {
        if (isLegacyUrl(uri)) {
            uri = migrateUrlV5(uri);
        }

        return uri;
    }

    /**
     * The checks run in order. "/04x04/abc/l3" matches the first, so only the scheme changes.
     * "/06x06/abc/l3" becomes ".../l4" and keeps scheme "a". A "/l6" suffix is returned as is.
     * Anything else gets "a!v5".
     */
    private PuzzleUri migrateUrlV5(PuzzleUri u) {
        // a/04x04/xxx => a!v5/04x04/xxx
        if (u.path.startsWith("/04x04/")) {
            return withVersion(u, "a!v5");
        }

        // a/NxN/xxx/lL => a/NxN/xxx/l(L+1)
        if (hasLevelSuffix(u, 3)) {
            return withLevel(u, 4);
        }

        // a/NxN/xxx/lL => a/NxN/xxx/l(L+1)
        if (hasLevelSuffix(u, 4)) {
            return withLevel(u, 5);
        }

        // a/NxN/xxx/lL => a/NxN/xxx/lL
        if (hasLevelSuffix(u, 6)) {
            return u;
        }

        // just change version: a/NxN/xxx/lL => a!v5/NxN/xxx/lL
        return withVersion(u, "a!v5");
    }

    private boolean hasLevelSuffix(PuzzleUri u, int level) {
        String suffix = "/l" + level;
        return u.path.endsWith(suffix);
    }

    private PuzzleUri withLevel(PuzzleUri u, int newLevel) {
        // Callers check hasLevelSuffix first, so "/l" is present. Example: "/06x06/abc/l4" becomes
        // "/06x06/abc/l5".
        int p = u.path.lastIndexOf("/l");
        String path = u.path.substring(0, p) + "/l" + newLevel; // a/123/xxx/lL => a/123/xxx/l(newLevel)
        return new PuzzleUri(u.scheme, path, u.version);
    }

    private boolean isLegacyUrl(PuzzleUri uri) {
        return uri.hasScheme("a");
    }

    private PuzzleUri withVersion(PuzzleUri puzzle, String newVersion) {
        // The given label goes into the scheme position of the PuzzleUri constructor; path and
        // version are copied unchanged.
        return new PuzzleUri(newVersion, puzzle.path, puzzle.version);
    }
}

/*
 * Stores the game's settings in the default SharedPreferences behind a lazily created singleton.
 * Typed getters read a key with a fixed default, and setters write it with apply. Level and puzzle
 * size keys are scoped to each puzzle by appending '.' and the puzzle's URI string. getAllSettings
 * exports only the keys in settingKeys, and setAppVersionCode stores a new version code and
 * returns the old one. Every method reads the static prefs, which only the constructor sets.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.belrara.PuzzleUri;

import calc.app.AppOption;
import calc.widget.StyleVariant;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AppPreferences {

    private static final String AppOptions_MUTE_ADS = "mute_ads";
    private static final String AppOptions_MUTE_ADS_POLICY = "mute_ads_policy";
    private static final String AppOptions_PUZZLE_SIZE = "puzzle_size";
    private static final String AppOptions_PUZZLE_VIEW_STYLE = "puzzle_view_style";
    private static final String AppOptions_LEFT_HANDED_MODE = "left_handed_mode";
    private static final String AppOptions_LEVEL = "level";
    private static final String AppOptions_SHOW_TIMER = "show_timer";
    private static final String AppOptions_SHOW_TOOLTIP_LEARN_RULES = "show_tooltip_learn_rules";
    private static final String AppOptions_SOUND_EFFECTS = "sound_effects";
    private static final String AppOptions_USE_HYBRID_INPUT = "use_hybrid_input";
    private static final String AppOptions_APP_VERSION_CODE = "app_version_code";

    /**
     * These are the keys copied by getAllSettings. The level, puzzle size, tooltip, style-picker
     * and version-code keys are left out.
     */
    private static final String[] settingKeys = {
        AppOptions_SOUND_EFFECTS,
        AppOptions_SHOW_TIMER,
        AppOptions_LEFT_HANDED_MODE,
        AppOptions_USE_HYBRID_INPUT,
        AppOptions_PUZZLE_VIEW_STYLE,
        AppOptions_MUTE_ADS,
        AppOptions_MUTE_ADS_POLICY,
    };

    private static volatile AppPreferences instance;
    /**
     * Static and assigned by the single constructor call, so it holds the preferences for the
     * Context given to the first getInstance call.
     */
    private static SharedPreferences prefs = null;

    private AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private long getAppVersionCode() {
        // Reads through getAll so that a value stored as either Long or Integer is accepted, since
        // getLong would throw ClassCastException on an Integer. Any other type, or no value, gives
        // 0.
        final Object obj = prefs.getAll().get(AppOptions_APP_VERSION_CODE);
        if (obj instanceof Long) {
            return (Long)obj;
        } else if (obj instanceof Integer) {
            return (Integer)obj;
        }
        return 0;
    }

    private boolean getBooleanPref(final String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private <E extends Enum<E>> E getEnumPref(final String key, E def) {
        final String val = prefs.getString(key, def.name());
        final Class<E> type = def.getDeclaringClass();
        // Enum.valueOf throws IllegalArgumentException when the stored text matches no constant
        // name, for example after a constant is renamed. getDeclaringClass keeps the lookup on the
        // enum type even for constants with their own bodies.
        return Enum.valueOf(type, val);
    }

    public static AppPreferences getInstance(Context context) {
        Objects.requireNonNull(context);
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check stops two threads from each creating one.
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }

        return instance;
    }

    private String getStringPref(final String key, final String def) {
        return prefs.getString(key, def);
    }

    public void noOp(final String key) {
        return;
    }

    private void putBooleanPref(final String key, boolean val) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, val);
        edit.apply();
    }

    private <E extends Enum<E>> void putEnumPref(final String key, E value) {
        final SharedPreferences.Editor edit = prefs.edit();
        // Writing null removes the key in SharedPreferences, so the matching getter then returns
        // its default.
        edit.putString(key, (value == null)? null : value.name());
        edit.apply();
    }

    private void putStringPref(final String key, final String val) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, val);
        edit.apply();
    }


    public String getLevel(PuzzleUri puzzleUri) {
        // For example, if toUriString gives "u", the key is "level.u", and a puzzle with no stored
        // level returns null.
        return getStringPref(AppOptions_LEVEL + '.' + puzzleUri.toUriString(), null);
    }

    public String getPuzzleSize(PuzzleUri puzzleUri, final String keyboardSize) {
        // The caller's keyboardSize is returned when no size is stored for this puzzle.
        return getStringPref(AppOptions_PUZZLE_SIZE + '.' +
            puzzleUri.toUriString(), keyboardSize);
    }

    public AppOption getMuteAdsPolicy() {
        return getEnumPref(AppOptions_MUTE_ADS_POLICY, AppOption.REQUEST_SILENT_ADS);
    }

    public StyleVariant getPuzzleViewStyle() {
        return getEnumPref(AppOptions_PUZZLE_VIEW_STYLE, StyleVariant.STYLE_1);
    }

    public Map<String, ?> getAllSettings() {
        final Map<String, ?> keySets = prefs.getAll();
        // Only keys present in storage are copied, with their stored values. Absent keys are left
        // out instead of being filled with defaults.
        final Map<String, Object> settings = new HashMap<String, Object>();

        for (final String key : settingKeys) {
            if (keySets.containsKey(key)) {
                settings.put(key, keySets.get(key));
            }
        }

        return settings;
    }

    public boolean isLeftHandedMode() {
        return getBooleanPref(AppOptions_LEFT_HANDED_MODE, false);
    }

    public boolean isMuteAds() {
        return getBooleanPref(AppOptions_MUTE_ADS, false);
    }

    /**
     * True until the first-run style picker is closed.
     */
    public boolean isShowChoosePuzzleStyle() {
        return getBooleanPref("show_choose_puzzle_style", true);
    }

    public boolean isShowTimer() {
        return getBooleanPref(AppOptions_SHOW_TIMER, true);
    }

    public boolean isShowTooltipLearnRules() {
        return getBooleanPref(AppOptions_SHOW_TOOLTIP_LEARN_RULES, true);
    }

    public boolean isSoundEffects() {
        return getBooleanPref(AppOptions_SOUND_EFFECTS, true);
    }

    public boolean isUseHybridInput() {
        return getBooleanPref(AppOptions_USE_HYBRID_INPUT, true);
    }

    public void setLevel(PuzzleUri puzzleUri, final String level) {
        putStringPref(AppOptions_LEVEL + '.' + puzzleUri.toUriString(), level);
    }

    public void setPuzzleSize(PuzzleUri puzzleUri, final String size) {
        putStringPref(AppOptions_PUZZLE_SIZE + '.' + puzzleUri.toUriString(), size);
    }

    public void setPuzzleViewStyle(StyleVariant style) {
        putEnumPref(AppOptions_PUZZLE_VIEW_STYLE, style);
    }

    public void setShowChoosePuzzleStyle(boolean show) {
        putBooleanPref(
            "show_choose_puzzle_style",
            show);
    }

    public void setShowTooltipLearnRules(boolean show) {
        putBooleanPref(
            AppOptions_SHOW_TOOLTIP_LEARN_RULES,
            show);
    }

    public long setAppVersionCode(long versionCode) {
        final long original = getAppVersionCode();
        // The old value is read before the write. For example, a stored Integer 12 and a call with
        // 13 return 12 and leave Long 13 stored. On first run the method returns 0.
        prefs.edit().putLong(AppOptions_APP_VERSION_CODE, versionCode).apply();
        return original;
    }
}

/*
 * Checks that the defaults in the settings XML files are the keys and values AppPreferences reads.
 * The defaults are applied as on a fresh install, and then every setting and two typed getters are
 * compared against the expected values. Writing the second entry of each list preference's values
 * array into the default preferences checks that those values are the enum names the typed getters
 * parse.
 */
package calc.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.settings.AppPreferences;

import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Settings: the preference screens write the keys and values AppPreferences reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDefaultsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void xmlDefaultsAreTheSettingsAppPreferencesReads() {
        // as UpdateHelper.updateXmlDefaults does on a fresh install
        PreferenceManager.setDefaultValues(context, R.xml.settings, true);
        PreferenceManager.setDefaultValues(context, R.xml.settings_ads, true);

        AppPreferences prefs = AppPreferences.getInstance(context);
        // The settings map holds exactly these seven keys; the two list settings are stored as
        // enum names.
        assertEquals(Map.of("sound_effects", true, "show_timer", true, "left_handed_mode", false,
                "use_hybrid_input", true, "puzzle_view_style", "STYLE_1", "mute_ads", false,
                "mute_ads_policy", "REQUEST_SILENT_ADS"), prefs.getAllSettings());
        assertEquals(StyleVariant.STYLE_1, prefs.getPuzzleViewStyle());
        assertEquals(AppOption.REQUEST_SILENT_ADS, prefs.getMuteAdsPolicy());

        // the list entries' values are the enums' names
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("puzzle_view_style", context.getResources().getStringArray(R.array.pref_puzzle_view_style_values)[1])
                .putString("mute_ads_policy", context.getResources().getStringArray(R.array.pref_mute_ads_policy_values)[1])
                .apply();
        // Index 1 of each values array maps to the second enum value read back: STYLE_2 and
        // MUTE_STREAM_MUSIC.
        assertEquals(StyleVariant.STYLE_2, prefs.getPuzzleViewStyle());
        assertEquals(AppOption.MUTE_STREAM_MUSIC, prefs.getMuteAdsPolicy());
    }
}

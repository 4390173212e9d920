/*
 * Robolectric tests that drive SettingsActivity and MainActivity together, clicking preferences as
 * a user would. They check the preference screens and what MainActivity shows after Settings
 * closes. App state such as AppPreferences and GameDatabase comes from getInstance, so a value
 * written while one activity runs is read by the next one in the same test. The return trip is
 * acted out by finishing or backing out of SettingsActivity and handing MainActivity a
 * RESULT_CANCELED for the intent it started. Looper idling before each fragment lookup lets posted
 * fragment transactions commit first.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import ads.consent.AdConsentManager;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.settings.AppPreferences;

import calc.widget.StyleVariant;

import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Settings: change preferences; the app picks them up on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application Robolectric builds for this test; it is passed to the singletons that tests
     * set up before any activity exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already queued on the paused main looper without moving the clock, so
     * delayed tasks stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a fragment transaction posted by a preference click is committed, then
     * returns whatever fragment fills the content container; the cast throws if that fragment is
     * not a preference screen.
     */
    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens Settings, then its "Ads" entry. */
    private static PreferenceFragmentCompat openAds(SettingsActivity settings) {
        // Clicking the "ads" entry swaps the shown fragment, so the Ads screen is fetched again
        // through shown rather than reused.
        shown(settings).findPreference("ads").performClick();
        PreferenceFragmentCompat ads = shown(settings);
        // The activity title switches to the Ads category name, which tells the screens apart.
        assertEquals(settings.getString(R.string.pref_category_ads), settings.getTitle().toString());
        return ads;
    }

    @Test
    public void adsScreenWithBillingUnavailableHasNoRemoveAdsAndMutePolicyFollowsMute() {
        FeedbackSounds.init(context); // done by MainActivity, which opens Settings
        // setup() takes the activity through create, start and resume, so the main preference
        // screen is in place when it returns.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.pref_category_settings), settings.getTitle().toString());
        PreferenceFragmentCompat ads = openAds(settings);

        // Billing is unavailable under Robolectric, so the remove-ads entry is not added at all.
        assertNull(ads.findPreference("item_remove_ads"));
        // outside the EEA consent is not asked, so there is nothing to revoke
        assertNull(ads.findPreference("eu_user_consent"));

        TwoStatePreference mute = ads.findPreference("mute_ads");
        Preference policy = ads.findPreference("mute_ads_policy");
        // The policy entry is enabled only while muting is on; each click on the two-state
        // preference flips both.
        assertFalse(policy.isEnabled());
        mute.performClick();
        assertTrue(policy.isEnabled());
        // The click also writes the value through AppPreferences, so the rest of the app sees it
        // without any extra save step.
        assertTrue(AppPreferences.getInstance(settings).isMuteAds());
        mute.performClick();
        assertFalse(policy.isEnabled());

        // Back pops the Ads screen rather than finishing, and the main screen's title comes back
        // with it.
        settings.onBackPressed();
        assertTrue(shown(settings) instanceof SettingsActivity.MainPrefsFragment);
        assertEquals(settings.getString(R.string.pref_category_settings), settings.getTitle().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentEntryShowsTheStatusAndRevokesIt() {
        // With the German locale from the qualifier, updateNecessity marks consent as needed; the
        // idle lets any posted part of that check finish before a choice is recorded.
        AdConsentManager consent = AdManagerProvider.getAdManager(context);
        consent.updateNecessity();
        idle();
        // A choice is recorded first so the entry has a status other than unknown to show and to
        // revoke.
        consent.acceptAds(false);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference entry = openAds(settings).findPreference("eu_user_consent");
        // The entry's summary is the status text from the same consent object, read after the
        // choice.
        assertEquals(settings.getString(consent.getConsent().getStatusStringRes()), entry.getSummary().toString());

        // Clicking revokes: the status falls back to unknown and Settings starts MainActivity.
        entry.performClick();
        assertEquals(R.string.consent_status_unknown, consent.getConsent().getStatusStringRes());
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void showTimerOffHidesTheGameTimerAfterReturning() {
        AppPreferences.getInstance(context).setShowChoosePuzzleStyle(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameDatabase db = GameDatabase.getInstance(main);
        // Saves progress on one puzzle so Resume has a game in progress; the false is the solved
        // flag, as in the resume list test.
        BelraRaGameState game = db.findGame(PuzzleUri.ofVersion("/05x05/l1", 1));
        game.withProgress(1000, false, Map.of(0, game.getOrLoadPuzzleData(main).toBytes()));
        db.saveGame(game);
        // Baseline on a separate activity: with the default settings the game timer is shown.
        assertEquals(View.VISIBLE, resumeGame(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // The controller is kept because the activity may be replaced on return; controller.get()
        // then gives the current instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.openSettings();
        // openSettings starts Settings for a result; the captured intent both builds
        // SettingsActivity and identifies the request when the result is delivered.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // One click turns show_timer off, since the baseline showed it on.
        shown(settings).findPreference("show_timer").performClick();
        settings.finish();
        // The result is RESULT_CANCELED, so the app's pickup of the new setting does not depend on
        // a RESULT_OK from Settings.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();

        assertFalse(AppPreferences.getInstance(main).isShowTimer());
        // Uses the controller's current activity, not main, in case returning recreated it.
        assertEquals(View.GONE, resumeGame(controller.get()));
    }

    /** Resumes the saved game from the main menu; returns the game timer's visibility. */
    private static int resumeGame(MainActivity main) {
        // Idles so the main menu is laid out before the click, then again so the game screen the
        // click opens is in place.
        idle();
        main.findViewById(R.id.buttonResumeGame).performClick();
        idle();
        // The game timer view is looked up on the game screen, so it exists only after the resume
        // click took effect.
        return main.findViewById(R.id.timer).getVisibility();
    }

    @Test
    public void switchingThePuzzleStyleRecreatesMainActivityWithTheOtherTheme() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The default puzzle style resolves to the Style1 theme resource.
        assertEquals(R.style.BelraRaView_Style1, belraRaStyle(main));

        main.openSettings();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The list preference holds the style names as its values; STYLE_2 matches
        // StyleVariant.STYLE_2 checked below.
        ListPreference style = shown(settings).findPreference("puzzle_view_style");
        // what the list dialog does on a choice
        if (style.callChangeListener("STYLE_2")) {
            // The value is stored only when the change listener accepts it, so a refused change
            // leaves the preference as it was.
            style.setValue("STYLE_2");
        }
        // Back on the top-level screen finishes SettingsActivity instead of popping a fragment.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Delivering the result makes MainActivity recreate itself with the new style; the idle
        // runs that recreation.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(StyleVariant.STYLE_2, AppPreferences.getInstance(main).getPuzzleViewStyle());
        MainActivity recreated = controller.get();
        // The controller now holds a new instance, proving the activity was recreated and not only
        // restyled in place.
        assertFalse(recreated == main);
        assertEquals(R.style.BelraRaView_Style2, belraRaStyle(recreated));
    }

    /**
     * Resolves the belraRaStyle theme attribute to its style resource id, the value that changes
     * with the puzzle style.
     */
    private static int belraRaStyle(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows a reference to the final style, so resourceId holds that
        // style's id.
        activity.getTheme().resolveAttribute(R.attr.belraRaStyle, value, true);
        return value.resourceId;
    }
}

/*
 * Drives the app from its launch activity on a tall screen to check the ad behaviour. The banner
 * shows on the main menu and hides in a game, and leaving a game shows an interstitial before the
 * menu returns. Consent is asked in Germany and asked again after a revoke. A rewarded ad tops up
 * free hints at zero, and the style picker appears only on the first start. The static start, idle
 * and click helpers are shared with other tests.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import ads.consent.AdConsentDialogFragment;
import ads.consent.AdConsentStatus;

import app.belrara.BelraRaGameState;
import app.belrara.GameDatabase;
import app.belrara.PuzzleUri;
import app.puzzle.Board;
import app.settings.AppPreferences;

import calc.widget.BelraRaView;
import calc.widget.StyleVariant;

import com.google.android.gms.ads.AdView;
import com.mimevel.calcudoku.R;
import com.mimevel.util.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/**
 * The ads jobs from the start on a tall screen: banner, interstitial, consent, free hints, and the
 * first-run style picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class AdsJobsTest {
    /**
     * The application context, used for preferences and the game database before any activity
     * exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper's tasks that are due now; delayed tasks wait until the clock is
     * advanced with idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * LaunchActivity starts the next activity by intent; that intent is then used to build
     * MainActivity, as the app itself would start it.
     */
    static ActivityController<MainActivity> start() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /**
     * Clicks every touchable Button in the dialog whose text equals the label, then idles; if none
     * match, nothing is clicked.
     */
    static void click(Dialog dialog, String label) {
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        idle();
    }

    /**
     * Saves the unplayed first 5x5 puzzle with a timer of 1000 and its board bytes, so the menu
     * offers Resume.
     */
    private void saveGameInProgress() {
        PuzzleUri uri = PuzzleUri.ofVersion("/05x05/l1", 1);
        GameDatabase db = GameDatabase.getInstance(context);
        BelraRaGameState game = db.findGame(uri);
        Board board = game.getOrLoadPuzzleData(context);
        game.withProgress(1000, false, Map.of(0, board.toBytes()));
        db.saveGame(game);
    }

    @Test
    public void bannerOnTheMainMenuNotOnTheGameAndAnInterstitialWhenLeavingIt() {
        // Turns off the first-run style picker so the menu appears straight away.
        AppPreferences.getInstance(context).setShowChoosePuzzleStyle(false);
        saveGameInProgress();
        MainActivity main = start().get();
        FrameLayout banner = main.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Moves the looper clock two minutes on, running every task due within that time, before
        // the game is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        main.findViewById(R.id.buttonResumeGame).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
        BelraRaView board = main.findViewById(R.id.puzzleView);
        // A press and a release at B2's centre, 50 ms apart, form a tap that selects the cell.
        PointF cell = board.cellCenterToView(Position.B2, new PointF());
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.x, cell.y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cell.x, cell.y, 0));
        main.findViewById(R.id.keypad_value3).performClick();
        idle();

        // Leaving the game shows the interstitial first; the menu buttons are absent until it is
        // closed.
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(main.findViewById(R.id.buttonNewGame));
        click(ad, "Close");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(main.findViewById(R.id.buttonNewGame));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    @Config(qualifiers = "de-rDE-w411dp-h820dp")
    public void consentAskedInGermanyAndAgainAfterARevoke() {
        AppPreferences.getInstance(context).setShowChoosePuzzleStyle(false);
        MainActivity main = start().get();
        // Under the German locale the consent dialog is up at start, and the banner's inner
        // container is still empty.
        assertTrue(AdConsentDialogFragment.isConsentDialogShowing(main));
        ViewGroup banner = main.findViewById(R.id.adContainer);
        assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button grants personalized consent, after which one ad view appears in the
        // banner.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AdConsentStatus.PERSONALIZED, AdManagerProvider.getAdManager(main).getConsent().getStatus());
        assertEquals(1, ((ViewGroup) banner.getChildAt(0)).getChildCount());

        // Revoking consent brings the consent dialog back.
        AdManagerProvider.getAdManager(main).revokeConsent();
        idle();
        assertTrue(AdConsentDialogFragment.isConsentDialogShowing(main));
    }

    @Test
    public void atZeroFreeHintsTheRewardedAdTopsUp() throws InterruptedException {
        AppPreferences.getInstance(context).setShowChoosePuzzleStyle(false);
        // Zero hints, with the last periodic award set to now, so no periodic hint is added and
        // the hint action must offer the rewarded ad.
        context.getSharedPreferences("Rewards", Context.MODE_PRIVATE).edit()
                .putInt("FreeHints", 0).putLong("PeriodicFreeHintLastAwarded", System.currentTimeMillis()).apply();
        saveGameInProgress();
        MainActivity main = start().get();
        main.findViewById(R.id.buttonResumeGame).performClick();
        idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_toolbar_show_hint, 0);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        // the hint screen may use the awarded hint at once: record the count the reward reached
        int[] most = {0};
        SharedPreferences.OnSharedPreferenceChangeListener counter =
                (prefs, key) -> most[0] = Math.max(most[0], prefs.getInt("FreeHints", 0));
        context.getSharedPreferences("Rewards", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(counter);
        // The reward raises the stored count from 0 to 1, as the listener recorded.
        click(ad, "Get reward");
        assertEquals(1, most[0]);
        click(ad, "Close");
        // the hint loads in the background: wait for it, so it lands in this test and not the next
        assertFalse(HintScreenTest.waitForHint(main).isEmpty());
    }

    @Test
    public void stylePickerOnTheFirstStartOnly() {
        // The controller is kept so the activity can be recreated below.
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // On a first start the picker covers the menu, so the New Game button is not there yet.
        assertNull(main.findViewById(R.id.buttonNewGame));
        // The first overlay selects the style that is checked below as STYLE_1; Continue then
        // clears the first-run flag.
        main.findViewById(R.id.overlay1).performClick();
        main.findViewById(R.id.buttonContinue).performClick();
        idle();
        assertFalse(AppPreferences.getInstance(context).isShowChoosePuzzleStyle());
        assertEquals(StyleVariant.STYLE_1, AppPreferences.getInstance(context).getPuzzleViewStyle());
        // After recreation the flag is off, so the menu shows directly.
        controller.recreate();
        idle();
        assertNotNull(controller.get().findViewById(R.id.buttonNewGame));
    }
}

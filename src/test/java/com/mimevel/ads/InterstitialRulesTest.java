/*
 * Checks MasterAdController's interstitial timing on a bare Robolectric activity. A request is
 * refused until two minutes of main-looper time have passed and granted after that. A shown
 * interstitial runs its follow-up only when its Close button is pressed. After closing, requests
 * are refused again until three more minutes pass. Time moves only when the shadowed main looper
 * is idled, so the order of the steps is itself the scenario: request, idle so it loads, show,
 * close, then idle again.
 */
package com.mimevel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The interstitial timers: none in the first 2 minutes of a session, none within 3 minutes of the
 * last one shown; a shown one runs its follow-up once its Close is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRulesTest {

    /**
     * Moves the paused main looper's clock forward by the duration and runs every task due by
     * then; this is how the test fakes elapsed session time.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Clicks each touchable Button labelled "Close" inside the dialog's first content child. It
     * then idles the looper so the click handler and any follow-up it posts run before the caller
     * asserts.
     */
    private static void close(Dialog dialog) {
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        for (View v : ((ViewGroup) layout.getChildAt(0)).getTouchables()) {
            if (v instanceof Button && "Close".contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialsWaitForTheSessionAndBetweenDelays() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Gives the activity a view with the adContainer id, full width and wrapping its content
        // height, inside a plain root layout.
        FrameLayout root = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.adContainer);
        root.addView(container, new FrameLayout.LayoutParams(-1, -2));
        activity.setContentView(root);

        MasterAdController.warmUp();
        MasterAdController ads = new MasterAdController(activity);
        ads.setPersonalizedAds(AdConfig.newBuilderWithInterstitial("banner", "interstitial").build());
        AdController interstitials = ads.getAdState();

        // At zero elapsed time the two-minute session minimum has not passed, so the request is
        // refused.
        assertFalse(interstitials.requestInterstitial());
        idleFor(Duration.ofMinutes(2));
        assertTrue(interstitials.requestInterstitial());
        // One more millisecond lets the loading work queued by the request run, after which the ad
        // reports ready.
        idleFor(Duration.ofMillis(1));
        assertTrue(interstitials.isInterstitialReady());

        AtomicInteger followUps = new AtomicInteger();
        interstitials.showInterstitial(followUps::incrementAndGet);
        // Showing alone does not run the follow-up; the counter stays 0 until Close is clicked.
        assertEquals(0, followUps.get());
        close(ShadowDialog.getLatestDialog());
        assertEquals(1, followUps.get());
        // The shown interstitial is used up, so nothing is ready until a new request loads one.
        assertFalse(interstitials.isInterstitialReady());

        // Two minutes after the close is still inside the three-minute gap, so the request is
        // refused; one more minute reaches three and it is granted.
        idleFor(Duration.ofMinutes(2));
        assertFalse(interstitials.requestInterstitial());
        idleFor(Duration.ofMinutes(1));
        assertTrue(interstitials.requestInterstitial());
    }
}

package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.Location;
import app.navigation.Navigator;
import app.navigation.ParcelUtil;

/**
 * Utility class for navigating ad screens.
 */
public class AdScreens {
    private static final Logger logger = LoggerFactory.getLogger("AdScreens");

    /**
     * Returns whether the specified location is an interstitial screen.
     */
    public static boolean isAdScreen(Location location) {
        return location instanceof InterstitialScreen;
    }

    /**
     * Navigates to the interstitial screen if an interstitial is ready. If not, this does nothing.
     */
    public static void openInterstitial(Navigator navigator, AdController adController) {
        if (adController.isInterstitialReady()) {
            logger.info("Opening interstitial");
            // Action 3 shows the interstitial only. openInterstitialThenBack passes 1, and
            // openInterstitialThenReplace passes 2 with a location.
            navigator.push(new InterstitialScreen(3, null));
        }
    }

    /**
     * Navigates to the interstitial screen if an interstitial is ready, then returns one level back.
     * If not, this goes one level back.
     */
    public static void openInterstitialThenBack(Navigator navigator, AdController adController) {
        if (adController.isInterstitialReady()) {
            logger.info("Opening interstitial; then back");
            navigator.push(new InterstitialScreen(1, null));
        } else {
            // Without a ready interstitial, the back step happens at once instead.
            navigator.goBack();
        }
    }

    /**
     * Navigates to the interstitial screen if an interstitial is ready, then replaces that screen
     * with another, specified by the parameters. If not ready, this replaces the current screen.
     */
    public static void openInterstitialThenReplace(Navigator navigator, AdController adController, Location location) {
        if (adController.isInterstitialReady()) {
            logger.info("Opening interstitial; then replace with {}", location);
            navigator.push(new InterstitialScreen(2, location));
        } else {
            // Without a ready interstitial, the location replaces the top screen at once.
            navigator.replaceTop(location);
        }
    }

    /**
     * Stores the action code and the wrapped location as screen arguments. The location is null
     * for actions 1 and 3.
     */
    static final class InterstitialScreen extends Location {
        public InterstitialScreen(int action, Location location) {
            super(Location.builder(InterstitialPresenter::new)
                    .layoutId(AdViewIds.interstitialLayout)
                    .background(AdViewIds.nativeLayout));
            putInt("action", action);
            putParcelable("location", ParcelUtil.toParcelable(location));
        }
    }
}

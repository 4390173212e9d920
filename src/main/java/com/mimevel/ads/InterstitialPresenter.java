/*
 * Shows a pending interstitial on its own screen, then performs a navigation action read from its
 * arguments. If no interstitial is ready after creation, the action runs at once. Otherwise
 * onBindView waits for the master controller's retry delay and then shows the interstitial with
 * the action as its callback. Back presses are consumed while this screen is up.
 */
package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Bundle;

import app.mvp.BackHandler;
import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;
import app.navigation.Navigator;
import app.navigation.ParcelUtil;

import inject.Inject;

class InterstitialPresenter extends MvpPresenter implements BackHandler, AdEligibility {
    private static final Logger LOG = LoggerFactory.getLogger("InterstitialPresenter");

    @Inject private Navigator navigator;
    @Inject private MasterAdController masterAdController;
    @Inject private AdController adController;

    private void performPendingAction() {
        if (navigator == null) {
            return;
        }

        final Bundle args = getArgs();
        final int action = args.getInt("action");
        final Location location = ParcelUtil.fromParcelable(args.getParcelable("location"));

        performAction(action, location);
    }

    private void performAction(int action, Location location) {
        // Deferring groups the steps: this screen is popped first, then action 1 pops one more
        // screen, 2 replaces the top with location, 3 does nothing, and any other value throws.
        navigator.beginDeferring();
        navigator.goBack();

        switch (action) {
            case 1:
                navigator.goBack();
                break;
            case 2:
                navigator.replaceTop(location);
                break;
            case 3:
                break;
            default:
                throw new IllegalStateException();
        }

        navigator.endDeferring();
    }

    private void showWhenReady() {
        // Skipped once the presenter is detached, so a delayed post that fires after leaving does
        // nothing.
        if (isAttached()) {
            adController.showInterstitial(this::performPendingAction);
        }
    }

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        LOG.info("Showing interstitial");

        final long delayMillis = masterAdController.getRetryDelay();
        getHandler().postDelayed(this::showWhenReady, delayMillis);
    }

    @Override
    protected void onAfterCreate() {
        if (!adController.isInterstitialReady()) {
            LOG.info("Interstitial not ready");
            performPendingAction();
        }
    }

    @Override
    public boolean suppressesAds() {
        return EligibilityDefaults.isEligible(this);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back presses, so the screen can't be left before the action
        // runs.
        return true;
    }
}

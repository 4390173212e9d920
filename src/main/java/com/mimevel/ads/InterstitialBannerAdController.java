/*
 * Adds one interstitial at a time to the banner controller, paced by process-wide static state:
 * the session start time, the time of the last show and a show count. requestInterstitial starts a
 * load when pacing allows, and the load callback stores the ad and attaches the full-screen
 * callback. showInterstitial then shows the ad, hides the banner and keeps the caller's callback
 * until the ad is dismissed or fails to show. While an interstitial is showing, isPersonalized
 * returns false, so every refresh hides the banner; the music stream can optionally be muted for
 * the same span.
 */
package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Objects;

final class InterstitialBannerAdController extends BannerAdController {
    private static final Logger LOG3 = LoggerFactory.getLogger("InterstitialsBannersAdController");

    /**
     * These fields are static, so pacing spans all instances until startNewSession resets it; -1
     * means unset and skips that delay check.
     */
    private static int sessionInterstitialCount = 0;
    private static long lastShownAtMillis = -1;
    private static long sessionStartMillis = -1;
    private static String lastDelayReason = null;

    private InterstitialAd interstitialAd;
    private boolean loading = false;
    private boolean showing = false;
    private Runnable pendingCallback;

    InterstitialBannerAdController(Activity context, FrameLayout container, AdConfig config, ConsentStatus2 consent) {
        super(context, container, config, consent);

        // Only UNDETERMINED may lack an interstitial unit id; the superclass already rejects null
        // and DISABLED.
        if (consent != ConsentStatus2.UNDETERMINED) {
            Objects.requireNonNull(config.getInterstitialAdUnitId());
        }
        setupSound();
    }

    static void startNewSession() {
        LOG3.info("New session...");

        sessionInterstitialCount = 0;
        lastShownAtMillis = -1;
        sessionStartMillis = SystemClock.elapsedRealtime();
        lastDelayReason = null;
    }

    private void setMusicMuted(boolean muted) {
        LOG3.debug("setStreamMusicMute(mute={})", muted);

        try {
            final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }

            // From API 23 muting uses adjustStreamVolume and shows the volume UI only when muting;
            // older versions use setStreamMute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final int direction = muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, muted ? AudioManager.FLAG_SHOW_UI : 0);
            } else {
                //noinspection deprecation
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
            }
        } catch (RuntimeException e) {
            // Audio errors are only logged, so the show and dismiss paths continue.
            LOG3.warn("Error muting music stream", e);
        }
    }

    private void setupSound() {
        LOG3.debug("Setting up sound...");

        // MobileAds mute and volume are app-wide, so this setting affects every ad in the process.
        if (getConfig().isMuteAds()) {
            LOG3.debug("Muting ads");
            MobileAds.setAppMuted(true);
            MobileAds.setAppVolume(0.0f);
        } else {
            LOG3.debug("Not muting ads");
            MobileAds.setAppMuted(false);
            MobileAds.setAppVolume(1.0f);
        }

        if (getConfig().isMuteStreamMusic()) {
            LOG3.debug("Stream music will be muted later");
        }
    }

    private void logOnce(String logLine) {
        // Skips a line equal to the last delay reason; that reason is static, so repeated
        // identical refusals are logged once.
        if (!logLine.equals(lastDelayReason)) {
            LOG3.info(logLine);
            lastDelayReason = logLine;
        }
    }

    /**
     * Private, so it does not override the superclass method, and the banner keeps using the
     * banner unit id.
     */
    private String getAdUnitId() {
        if (isTestLabDevice()) {
            // Test ad unit when running in Firebase Test Lab
            return "ca-app-pub-3940256099942544/1033173712";
        }
        return getConfig().getInterstitialAdUnitId();
    }

    @Override
    protected boolean isPersonalized() {
        // False while an interstitial is on screen, so refresh hides the banner for that span.
        return !showing && super.isPersonalized();
    }

    @Override
    public boolean requestInterstitial() {
        if (getConsent() == ConsentStatus2.UNDETERMINED) {
            return false;
        }
        // Returns true without starting a second load while one is loading or already loaded.
        if (loading || interstitialAd != null) {
            logOnce("loading: " + loading + ", loaded: " + (interstitialAd != null));
            return true;
        }

        // With the default 120000 ms initial delay, a request made 60000 ms after startNewSession
        // returns false. The between check works the same way, using the 180000 ms default
        // measured from the last show.
        if (sessionStartMillis != -1) {
            final long sinceStart = SystemClock.elapsedRealtime() - sessionStartMillis;
            final long minDelay = getConfig().getInitialDelayMillis();
            if (sinceStart < minDelay) {
                logOnce("delay < initial (" + minDelay + ")");
                return false;
            }
        }
        if (lastShownAtMillis != -1) {
            final long sinceLast = SystemClock.elapsedRealtime() - lastShownAtMillis;
            final long minDelay = getConfig().getBetweenDelayMillis();
            if (sinceLast < minDelay) {
                logOnce("delay < between (" + minDelay + ")");
                return false;
            }
        }

        // Clearing the reason lets the next refusal be logged again.
        lastDelayReason = null;
        LOG3.info("Requesting interstitial {}...", sessionInterstitialCount);

        // Set before the load so that requests made while it runs return early.
        loading = true;

        final String adUnitId = getAdUnitId();
        final AdRequest adRequest = AdMobUtil.createAdRequest(getConsent());

        InterstitialAd.load(getContext(), adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                LOG3.debug("onAdFailedToLoad(loadAdError={})", loadAdError);

                // A failed load leaves nothing loaded, so the next request may try again, subject
                // to pacing.
                interstitialAd = null;
                loading = false;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                LOG3.debug("onAdLoaded(interstitialAd={})", interstitialAd);

                // The outer field is assigned explicitly because the parameter shadows it.
                InterstitialBannerAdController.this.interstitialAd = interstitialAd;
                loading = false;
                interstitialAd.setFullScreenContentCallback(fullScreenCallback);

                final ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                if (responseInfo != null) {
                    LOG3.info("Response ID: {}", responseInfo.getResponseId());
                    LOG3.info("Mediation adapter: {}", responseInfo.getMediationAdapterClassName());
                }
            }
        });
        return true;
    }

    @Override
    public void showInterstitial(Runnable callback) {
        // Without an ad, or while one is on screen, the callback runs at once.
        if (showing || interstitialAd == null) {
            LOG3.info("Interstitial not ready");
            if (callback != null) {
                callback.run();
            }
            return;
        }

        LOG3.info("Showing interstitial...");
        // Kept until finish runs it once, after dismissal or a failed show.
        pendingCallback = callback;

        if (getConfig().isMuteStreamMusic()) {
            setMusicMuted(true);
        }

        interstitialAd.show(getActivity());
        showing = true;
        // Not animated: the banner disappears as the interstitial appears.
        refresh(false);
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            LOG3.debug("onAdDismissedFullScreenContent()");
            finish();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            LOG3.debug("onAdFailedToShowFullScreenContent(adError={})", adError);
            finish();
        }

        @Override
        public void onAdImpression() {
            LOG3.debug("onAdImpression()");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LOG3.debug("onAdShowedFullScreenContent()");

            // The ad is one-shot: clearing it makes isInterstitialReady false and lets the next
            // request load a new one. The timestamp starts the between delay.
            showing = true;
            interstitialAd = null;

            sessionInterstitialCount += 1;
            lastShownAtMillis = SystemClock.elapsedRealtime();

            refresh(false);
        }

        // Shared by dismissal and a failed show; this path does not update lastShownAtMillis.
        private void finish() {
            showing = false;
            interstitialAd = null;

            // Slides the banner back, then unmutes and runs the saved callback.
            refresh(true);

            if (getConfig().isMuteStreamMusic()) {
                setMusicMuted(false);
            }

            if (pendingCallback != null) {
                pendingCallback.run();
                // Cleared after running so the callback can't fire twice.
                pendingCallback = null;
            }
        }
    };
}

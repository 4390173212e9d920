package com.mimevel.ads;

/**
 * Shared by all ad controllers. Banner-only ones satisfy it through AdControllerDefaults, so
 * callers can call showInterstitial unconditionally and continue in its callback.
 */
public interface AdController {

    /**
     * Called to request a new interstitial ad.
     * <p/>
     * Implementations may decide not to actually request an interstitial.
     * <p/>
     * Implementations which don't support interstitials should simply do nothing.
     *
     * @return true if an interstitial was requested or is already loading or loaded, false otherwise.
     */
    boolean requestInterstitial();

    /**
     * Called to show an interstitial ad if there is one.
     * <p/>
     * Implementations should call {@code callback.run()} sometime after this method if an
     * interstitial ad is shown or {@code callback.run()} immediately if an interstitial ad is not
     * shown.
     * <p/>
     * Callers should always perform their follow-up action in {@code callback.run()}, because
     * there's no guarantee that an interstitial ad is available and ready to show.
     * <p/>
     * Implementations which don't support interstitials should, at least, call
     * {@code callback.run()} immediately.
     *
     * @param callback called sometime after the method returns. May be null.
     */
    void showInterstitial(Runnable callback);

    /**
     * Checks if an interstitial ad is available
     */
    boolean isInterstitialReady();
}

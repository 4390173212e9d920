package com.mimevel.ads;

/**
 * Default lifecycle behaviour of an {@link AdDelegate}, which does nothing.
 */
public final class AdLifecycleHooks {
    /**
     * All four methods have empty bodies. The disabled delegate calls them for its lifecycle.
     */
    public static void pauseAd(AdDelegate adDelegate) {
    }

    public static void resumeAd(AdDelegate adDelegate) {
    }

    public static void destroyAd(AdDelegate adDelegate) {
    }

    public static void startAd(AdDelegate adDelegate) {
    }
}

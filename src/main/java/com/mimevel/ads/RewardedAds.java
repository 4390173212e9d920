package com.mimevel.ads;

/**
 * Call requestLoad, wait for isLoaded, then call show. show needs a loaded ad and uses it up.
 */
public interface RewardedAds {
    /**
     * Returns whether an ad unit is configured for the specified rewarded ad id.
     */
    boolean isReady(String id);

    /**
     * Returns whether the specified ad was loaded.
     */
    boolean isLoaded(String id);

    /**
     * Shows the loaded rewarded ad.
     */
    void show(String id, RewardListener listener);

    /**
     * Requests to load the rewarded ad.
     *
     * @return {@code true} if the request was accepted, {@code false} if no ad unit is configured.
     */
    boolean requestLoad(String id);
}

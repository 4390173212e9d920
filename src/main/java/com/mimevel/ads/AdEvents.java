/*
 * Static targets of RewardListener's default methods. All three bodies are empty, so a listener
 * that overrides nothing ignores every event.
 */
package com.mimevel.ads;

/**
 * Default {@link RewardListener} behaviour, which does nothing.
 */
public final class AdEvents {
    public static void notifyRewardEarned(RewardListener listener, String adId, String type, int amount) {
    }

    public static void notifyAdFailed(RewardListener listener, String adId, String error) {
    }

    public static void notifyAdDismissed(RewardListener listener, String adId, boolean rewardEarned) {
    }
}

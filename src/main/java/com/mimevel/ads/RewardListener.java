package com.mimevel.ads;

/**
 * MasterAdController calls every non-null listener for a shown ad, with the slot listener before
 * the caller's.
 */
public interface RewardListener {
    /**
     * Notifies that the user has earned the reward.
     *
     * @param amount The amount of reward.
     */
    default void onRewardEarned(String ad, String type, int amount) {
        AdEvents.notifyRewardEarned(this, ad, type, amount);
    }

    /**
     * Notifies that the specified rewarded ad failed to show.
     *
     * @param reason The reason why the ad failed to show.
     */
    default void onAdFailed(String ad, String reason) {
        AdEvents.notifyAdFailed(this, ad, reason);
    }

    /**
     * Notifies that the rewarded ad was dismissed.
     */
    default void onAdDismissed(String ad, boolean rewardEarned) {
        AdEvents.notifyAdDismissed(this, ad, rewardEarned);
    }
}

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
    void onRewardEarned(String ad, String type, int amount);

    /**
     * Notifies that the specified rewarded ad failed to show.
     *
     * @param reason The reason why the ad failed to show.
     */
    void onAdFailed(String ad, String reason);

    /**
     * Notifies that the rewarded ad was dismissed.
     */
    void onAdDismissed(String ad, boolean rewardEarned);
}

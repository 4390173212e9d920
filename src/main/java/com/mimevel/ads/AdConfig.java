/*
 * Holds immutable ad settings that are built through the nested builder: banner and interstitial
 * unit ids, per-slot attributes and reward listeners, mute flags, animation duration, interstitial
 * pacing delays and a house-ad factory. Each builder setter checks its input and returns the
 * builder for chaining. build copies both maps and converts the minute-based delays to
 * milliseconds, so changing the builder afterwards does not affect a config already built. The
 * controllers read these values through package-private getters.
 */
package com.mimevel.ads;

import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class AdConfig {
    /**
     * Built with a null banner unit id, no attributes or slots, and every builder default.
     */
    static final AdConfig DEFAULT = newBuilder(null).build();

    private final String adUnitId;
    private final String interstitialAdUnitId;
    private final Map<String, String> attributes;
    private final Map<String, RewardListener> slots;
    private final boolean muteAds;
    private final boolean muteStreamMusic;
    private final long animationDurationMillis;
    private final long initialDelayMillis;
    private final long betweenDelayMillis;
    private final Function<FrameLayout, View> houseAdCreator;

    public static Builder newBuilder(String adUnitId) {
        return new Builder(adUnitId, null);
    }

    public static Builder newBuilderWithInterstitial(String adUnitId, String interstitialAdUnitId) {
        return new Builder(adUnitId, interstitialAdUnitId);
    }

    String getAdUnitId() {
        return adUnitId;
    }

    String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    String getAttribute(String key) {
        return attributes.get(key);
    }

    public Function<FrameLayout, View> getHouseAdCreator() {
        return houseAdCreator;
    }

    long getAnimationDurationMillis() {
        return animationDurationMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AdConfig.class != o.getClass()) return false;

        final AdConfig adConfig = (AdConfig) o;

        // Slots and the house ad creator are left out of equality, so configs that differ only in
        // those two compare equal.
        if (muteAds != adConfig.muteAds) return false;
        if (muteStreamMusic != adConfig.muteStreamMusic) return false;
        if (animationDurationMillis != adConfig.animationDurationMillis) return false;
        if (initialDelayMillis != adConfig.initialDelayMillis) return false;
        if (betweenDelayMillis != adConfig.betweenDelayMillis) return false;
        if (!attributes.equals(adConfig.attributes)) return false;
        if (!Objects.equals(adUnitId, adConfig.adUnitId)) return false;
        return Objects.equals(interstitialAdUnitId, adConfig.interstitialAdUnitId);
    }

    long getBetweenDelayMillis() {
        return betweenDelayMillis;
    }

    long getInitialDelayMillis() {
        return initialDelayMillis;
    }

    RewardListener getSlot(String label) {
        return slots.get(label);
    }

    @Override
    public int hashCode() {
        // Hashes only the banner unit id; equal configs always share that id, so this agrees with
        // equals.
        return Objects.hashCode(adUnitId);
    }

    boolean isMuteAds() {
        return muteAds;
    }

    boolean isMuteStreamMusic() {
        return muteStreamMusic;
    }

    private AdConfig(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.interstitialAdUnitId = builder.interstitialAdUnitId;
        this.attributes = new HashMap<>(builder.attributes);
        this.slots = new HashMap<>(builder.slots);
        this.muteAds = builder.muteAds;
        this.muteStreamMusic = builder.muteStreamMusic;
        this.animationDurationMillis = builder.animationDurationMillis;
        // Float minutes become whole milliseconds: the default 2.0 gives 120000 and 3.0 gives
        // 180000, since the float product is rounded and then widened to long.
        this.initialDelayMillis = Math.round(builder.initialDelayMinutes * 60 * 1000);
        this.betweenDelayMillis = Math.round(builder.betweenDelayMinutes * 60 * 1000);
        this.houseAdCreator = builder.houseAdCreator;
    }

    public static final class Builder {
        private final String adUnitId;
        private final String interstitialAdUnitId;
        private final Map<String, String> attributes = new HashMap<>();
        private final Map<String, RewardListener> slots = new HashMap<>();
        private boolean muteAds = false;
        private boolean muteStreamMusic = false;
        /**
         * Default slide duration used by the banner controller's show and hide animations.
         */
        private long animationDurationMillis = 300;
        private float initialDelayMinutes = 2.0f;
        private float betweenDelayMinutes = 3.0f;
        /**
         * The default factory returns null, which makes the banner controller skip the house ad.
         */
        private Function<FrameLayout, View> houseAdCreator = layout -> null;

        private Builder(String adUnitId, String interstitialAdUnitId) {
            this.adUnitId = adUnitId;
            this.interstitialAdUnitId = interstitialAdUnitId;
        }

        /**
         * Rejects a null slot, and also an icon name that contains the slot text: slot "hint" with
         * icon "hint_icon" throws. A null icon name fails on contains. The listener is stored only
         * when it is non-null, so passing null again leaves an earlier listener for that slot in
         * place.
         */
        public Builder putAttribute(String slot, String iconName, RewardListener rewardListener) {
            Objects.requireNonNull(slot);
            if (iconName.contains(slot)) {
                throw new IllegalStateException();
            }
            attributes.put(slot, iconName);

            if (rewardListener != null) {
                slots.put(slot, rewardListener);
            }
            return this;
        }

        public AdConfig build() {
            return new AdConfig(this);
        }

        public Builder setHouseAdCreator(Function<FrameLayout, View> houseAdCreator) {
            Objects.requireNonNull(houseAdCreator);
            this.houseAdCreator = houseAdCreator;
            return this;
        }

        public Builder setMuteOptions(boolean muteAds, boolean muteStreamMusic) {
            // Muting the music stream requires muting ads: only (false, true) throws; the other
            // three pairs are accepted.
            if (!muteAds && muteStreamMusic) {
                throw new IllegalArgumentException();
            }

            this.muteAds = muteAds;
            this.muteStreamMusic = muteStreamMusic;
            return this;
        }

        public Builder setAnimationDurationMillis(long animationDurationMillis) {
            // Zero is allowed; negative durations throw.
            if (animationDurationMillis < 0) {
                throw new IllegalArgumentException();
            }

            this.animationDurationMillis = animationDurationMillis;
            return this;
        }
    }
}

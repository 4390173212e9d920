package com.mimevel.ads;

/**
 * Describes the current consent status for ads.
 */
public enum ConsentStatus2 {

    /**
     * The user granted consent for personalized ads.
     */
    ENABLED_PERSONALIZED,

    /**
     * Ads will be non-personalized.
     */
    ENABLED_NON_PERSONALIZED,

    /**
     * Consent for presenting ads has not been determined yet.
     */
    UNDETERMINED,

    /**
     * Shows only house ads. isEnabled() is false, and the banner controller creates no ad view.
     */
    HOUSE_ADS_ONLY,

    /**
     * Loading and serving ads is disabled.
     */
    DISABLED;

    public boolean isEnabled() {
        return this == ENABLED_PERSONALIZED || this == ENABLED_NON_PERSONALIZED;
    }
}

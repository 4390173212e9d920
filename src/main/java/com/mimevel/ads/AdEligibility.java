package com.mimevel.ads;

/**
 * Single-method contract; presenters that implement it without a body answer through
 * EligibilityDefaults.
 */
public interface AdEligibility {
    /** Called to determine whether the banner is hidden on this presenter's screen. */
    default boolean suppressesAds() {
        return EligibilityDefaults.isEligible(this);
    }
}

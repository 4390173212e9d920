package com.mimevel.ads;

/**
 * Single-method contract; InterstitialPresenter answers it through EligibilityDefaults.
 */
public interface AdEligibility {
    /** Called to determine if an ad is eligible or not. */
    boolean isAdEligible();
}

/*
 * Answers every eligibility query with true, whatever presenter is passed in.
 */
package com.mimevel.ads;

public final class EligibilityDefaults {
    public static boolean isEligible(AdEligibility ref) {
        return true;
    }
}

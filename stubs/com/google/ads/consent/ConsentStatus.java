// Stand-in for com.google.ads.consent.ConsentStatus of the legacy Google Consent SDK (not served by
// any registry).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED,
}

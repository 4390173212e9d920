// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of the legacy Google Consent SDK
// (not served by any registry).
package com.google.ads.consent;

public abstract class ConsentInfoUpdateListener {
    public abstract void onConsentInfoUpdated(ConsentStatus consentStatus);

    public abstract void onFailedToUpdateConsentInfo(String reason);
}

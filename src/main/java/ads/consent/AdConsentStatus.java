/*
 * Ads consent the user has given; UNKNOWN means none or revoked.
 */
package ads.consent;

public enum AdConsentStatus {

    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED,
}

/*
 * Immutable pair of consent necessity and status. The package's manager builds it from stored
 * preferences, and it derives whether ads may be shown and which string resource describes the
 * status.
 */
package ads.consent;

import com.mimevel.ads.AdConsentStrings;

import java.util.Objects;

public final class AdConsent {

    private final AdConsentNecessity necessity;
    private final AdConsentStatus status;

    /**
     * Package-private, so only code in this package can build one; a null argument throws
     * NullPointerException.
     */
    AdConsent(AdConsentNecessity necessity, AdConsentStatus status) {
        this.necessity = Objects.requireNonNull(necessity);
        this.status = Objects.requireNonNull(status);
    }

    /**
     * Returns the necessity to obtain user's consent.
     */
    public AdConsentNecessity getNecessity() {
        return necessity;
    }

    /**
     * Returns the current ads consent status.
     */
    public AdConsentStatus getStatus() {
        return status;
    }

    public int getStatusStringRes() {
        // Maps each status to a string resource id; any constant not listed reaches the default
        // and throws.
        switch (status) {
            case UNKNOWN: return AdConsentStrings.unknownStatus;
            case NON_PERSONALIZED: return AdConsentStrings.nonPersonalizedStatus;
            case PERSONALIZED: return AdConsentStrings.personalizedStatus;
            default: throw new IllegalStateException();
        }
    }

    /**
     * True once the user has chosen either kind of ads, or when consent is not required; for
     * example, UNKNOWN status with UNKNOWN or REQUIRED necessity gives false.
     */
    public boolean allowsAds() {
        return status == AdConsentStatus.PERSONALIZED || status == AdConsentStatus.NON_PERSONALIZED || necessity == AdConsentNecessity.NOT_REQUIRED;
    }

    public boolean isAvailable() {
        // Uses the same consent test as allowsAds, but the necessity that also passes here is
        // REQUIRED, so UNKNOWN status with REQUIRED necessity gives true.
        return status == AdConsentStatus.PERSONALIZED || status == AdConsentStatus.NON_PERSONALIZED || necessity == AdConsentNecessity.REQUIRED;
    }

    @Override
    public String toString() {
        return "AdConsent{" +
                "necessity=" + necessity +
                ", status=" + status +
                '}';
    }
}

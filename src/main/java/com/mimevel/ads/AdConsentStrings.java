package com.mimevel.ads;

import com.mimevel.calcudoku.R;

/**
 * Strings of the consent dialog and of the consent status summary.
 */
public final class AdConsentStrings {
    public static final int acceptButton = R.string.consent_accept;

    public static final int purchaseButton = R.string.consent_purchase;

    public static final int unknownStatus = R.string.consent_status_unknown;

    public static final int nonPersonalizedStatus = R.string.consent_status_non_personalized;

    public static final int personalizedStatus = R.string.consent_status_personalized;
}

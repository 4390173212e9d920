/*
 * Constants holding the resource ids of four consent dialog views: the message, the policy link,
 * the purchase option and the personalized-consent checkbox.
 */
package com.mimevel.ads;

import com.mimevel.calcudoku.R;

/**
 * Views of the consent dialog layout (AdViewIds.bannerLayout).
 */
public final class AdConsentIds {
    public static final int message = R.id.consent_message;

    public static final int policyLink = R.id.consent_policy_link;

    public static final int purchaseOption = R.id.consent_purchase_option;

    public static final int acceptCheckbox = R.id.consent_personalized;
}

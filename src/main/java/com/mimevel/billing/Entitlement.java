/*
 * Immutable snapshot of one SKU's billing state. It combines optional SKU details, an optional
 * purchase and a billing-unavailable flag to answer the EntitlementState queries. Purchasing is
 * handed back to the repository passed in.
 */
package com.mimevel.billing;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Objects;

class Entitlement implements EntitlementState {

    private final BillingRepository2 repository;

    private final boolean cached;
    private final String sku;
    @BillingClient.SkuType
    private final String type;

    private final SkuDetails skuDetails;
    private final Purchase purchase;

    private final boolean billingUnavailable;

    Entitlement(BillingRepository2 repo, boolean cached, String sku, @BillingClient.SkuType String type, SkuDetails skuDetails, Purchase purchase,
                boolean billingUnavailable) {
        repository = repo;
        this.cached = cached;
        this.sku = Objects.requireNonNull(sku);
        this.type = Objects.requireNonNull(type);
        this.skuDetails = skuDetails;
        this.purchase = purchase;
        this.billingUnavailable = billingUnavailable;
        // A purchase without SKU details is rejected, so any method that sees a non-null purchase
        // can also use skuDetails, as canConsume does.
        if (skuDetails == null && purchase != null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean isEntitled() {
        // Only a PURCHASED purchase counts; PENDING and other states do not.
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    @Override
    public boolean purchase(Activity activity) {
        // Returns false without contacting the repository when canPurchase fails; true means only
        // that the flow was handed to the repository.
        if (!canPurchase()) {
            return false;
        }

        repository.purchase2(this, activity);
        return true;
    }

    @Override
    public boolean canPurchase() {
        // Needs billing available, SKU details, no existing purchase in any state, and a currency
        // CurrencyChecker accepts; a pending purchase therefore blocks another attempt.
        return !billingUnavailable
                && skuDetails != null
                && purchase == null
                && CurrencyChecker.isSupportedCurrency(skuDetails);
    }

    @Override
    public boolean isPending() {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
    }

    @Override
    public boolean isNotEntitled() {
        // This is not the inverse of isEntitled. With billing available and neither details nor a
        // purchase, both return false. Unavailable billing counts as not entitled even beside a
        // PURCHASED purchase.
        return billingUnavailable || (skuDetails != null && (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED));
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Only in-app items are consumable, and the type is read from the SKU details rather than the
     * type field.
     */
    public boolean canConsume() {
        return !billingUnavailable
                && purchase != null
                && INAPP.equals(skuDetails.getType());
    }

    @Override
    public String toString() {
        return "Entitlement{" +
                "cached=" + cached +
                ", sku='" + sku + '\'' +

                ", entitled=" + isEntitled() +
                ", not entitled=" + isNotEntitled() +
                ", pending=" + isPending() +
                ", can purchase=" + canPurchase() +
                ", can consume=" + canConsume() +

                ", billingUnavailable=" + billingUnavailable +
                ", skuDetails=" + skuDetails +
                ", purchase=" + purchase +
                '}';
    }
}

/*
 * Callback pair reporting when billing setup finishes and when the billing service connection
 * drops.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

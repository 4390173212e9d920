/*
 * Connects the ad-consent dialog to the rest of the app. The user's choice is passed to the ad
 * manager, and the dialog's title text comes from the app name resource. Whether a purchase is
 * offered, and the purchase itself, both go through the shared billing object's "ad_free"
 * entitlement.
 */
package calc.app;

import android.app.Activity;
import android.content.Context;

import ads.consent.AdConsentDialogFragment;

import com.mimevel.calcudoku.R;

public final class AdDelegate extends AdConsentDialogFragment {

    @Override
    protected void onConsentAccepted(Context context, boolean accepted) {
        // The manager is looked up again on each call rather than kept in a field.
        var adManager = AdManagerProvider.getAdManager(context);
        adManager.acceptAds(accepted);
    }

    @Override
    protected String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    protected boolean isPurchaseOptionAvailable(Context context) {
        return BillingManager.getInstance(context).getAdFreeProduct().currentEntitlement().canPurchase();
    }

    @Override
    protected void onPurchaseRequested(Activity activity) {
        BillingManager.getInstance(activity).getAdFreeProduct().currentEntitlement().purchase(activity);
    }
}

/*
 * Read-only view of a SKU's entitlement, plus a purchase entry point.
 */
package com.mimevel.billing;

import android.app.Activity;

public interface EntitlementState {

    boolean isEntitled();

    boolean purchase(Activity activity);

    boolean canPurchase();

    boolean isPending();

    boolean isNotEntitled();
}

/*
 * Adds lifecycle-bound per-SKU entitlement observation and an activity-based purchase call to the
 * billing repository contract.
 */
package com.mimevel.billing;

import android.app.Activity;

interface BillingRepository2 extends BillingRepository {
  void observeEntitlement(androidx.lifecycle.LifecycleOwner owner, String sku, SkuObserver observer);
  void purchase2(Entitlement entitlement, Activity activity);
}

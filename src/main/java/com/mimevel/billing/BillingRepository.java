package com.mimevel.billing;

import androidx.lifecycle.LifecycleOwner;

/**
 * Connection API; setPurchaseFailedListener ties a callback to an owner's lifecycle.
 */
public interface BillingRepository {

    void setPurchaseFailedListener(LifecycleOwner lifecycleOwner, ConnectionCallback callback);

    void refreshPurchases();

    void startConnection();
}

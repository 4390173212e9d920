package com.mimevel.billing;

import androidx.lifecycle.LifecycleOwner;

/**
 * Connection API; observe ties a callback to an owner's lifecycle.
 */
public interface BillingRepository {

    void observe(LifecycleOwner lifecycleOwner, ConnectionCallback callback);

    void connect();

    void disconnect();
}

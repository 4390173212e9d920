/*
 * LiveData holding one SKU's current EntitlementState, set by the repository and observed through
 * it.
 */
package com.mimevel.billing;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.Objects;

public final class EntitlementLiveData extends LiveData<EntitlementState> {

    private final String sku;

    private BillingRepository2 repository;

    EntitlementLiveData(String sku) {
        this.sku = sku;
    }

    /**
     * Throws NullPointerException if no state has been set yet.
     */
    public final EntitlementState currentEntitlement() {
        return Objects.requireNonNull(getValue());
    }

    /**
     * Registers with the repository rather than LiveData.observe, so the observer gets onChanged
     * calls, not values; setRepository must have run first.
     */
    public final void observe(LifecycleOwner owner, SkuObserver observer) {
        repository.observeEntitlement(owner, sku, observer);
    }

    final void postEntitlement(EntitlementState state) {
        setValue(state);
    }

    void setRepository(BillingRepository2 repo) {
        repository = repo;
    }
}

/*
 * Holds the single billing repository's observer registries and pushes entitlement state into the
 * per-SKU live data kept by the config. Connection callbacks and per-SKU observers are registered
 * on the main thread. Each is tied to a lifecycle whose destruction removes it. Subclasses call
 * notifySku or notifyObservers, which reach only observers whose lifecycle is at least STARTED.
 * refreshLiveData asks the subclass for an entitlement for every configured in-app and
 * subscription SKU and sets it on that SKU's live data.
 */
package com.mimevel.billing;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClient;

import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

abstract class BaseBillingRepository implements BillingRepository2 {

    /**
     * Records the live repository; the constructor swaps itself in and throws if one was already
     * recorded, so a second construction fails.
     */
    private static final AtomicReference<BaseBillingRepository> instance = new AtomicReference<>();

    final BillingConfig config;

    private final Logger logger;

    /**
     * Maps each SKU to its observers, each paired with the lifecycle that bounds its registration;
     * inner maps are created on first use and not removed here.
     */
    private final Map<String, Map<SkuObserver, Lifecycle>> observersBySku = new HashMap<>();
    private final Map<ConnectionCallback, Lifecycle> observerLifecycles = new HashMap<>();

    BaseBillingRepository(Logger logger, BillingConfig config) {
        this.logger = logger;

        // The thread check runs before the singleton slot is claimed, so a wrong-thread call
        // leaves the slot untouched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException();
        }
        var old = instance.getAndSet(this);
        if (old != null) {
            throw new IllegalStateException("Only one instance allowed");
        }

        // Gives every EntitlementLiveData in the config a back reference, so its observe calls
        // reach observeEntitlement.
        config.setRepository(this);
        this.config = config;
    }

    private Map<SkuObserver, Lifecycle> observersForSku(String sku) {
        return observersBySku.computeIfAbsent(sku, BaseBillingRepository::newSkuMap);
    }

    /**
     * The key argument from computeIfAbsent is unused; each SKU gets its own empty map.
     */
    private static Map newSkuMap(String ignore) {
        return new HashMap<>();
    }

    @Override
    public final void setPurchaseFailedListener(LifecycleOwner owner, ConnectionCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException();
        }
        Lifecycle lifecycle = owner.getLifecycle();
        // An owner already DESTROYED is skipped, so nothing is stored that no destroy event would
        // remove.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        // Registering the same callback twice throws, whether or not the lifecycle differs.
        var oldLifecycle = observerLifecycles.put(callback, lifecycle);
        if (oldLifecycle != null) {
            throw new IllegalArgumentException("One lifecycle per observer!");
        }

        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // Drops the callback once its owner is destroyed, so notifyObservers no longer
                // sees it.
                observerLifecycles.remove(callback);
            }
        });
    }

    @Override
    public final void observeEntitlement(
            LifecycleOwner owner, String sku, SkuObserver observer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException();
        }
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Map<SkuObserver, Lifecycle> observers = observersForSku(sku);
        var oldLifecycle = observers.put(observer, lifecycle);
        if (oldLifecycle != null) {
            // An observer may be registered once per SKU; the same observer under another SKU is a
            // separate entry.
            throw new IllegalArgumentException("One lifecycle and sku per observer!");
        }

        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // Removes the observer from the captured per-SKU map rather than looking the SKU
                // up again.
                observers.remove(observer);
            }
        });
    }

    /**
     * Calls onChanged on the SKU's observers whose lifecycle is STARTED or RESUMED; a SKU never
     * observed does nothing, and observers below STARTED are not queued, so they miss this change.
     */
    final void notifySku(String sku) {
        Map<SkuObserver, Lifecycle> observers = observersBySku.get(sku);
        if (observers == null) {
            return;
        }
        for (var entry : observers.entrySet()) {
            if (entry.getValue().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                entry.getKey().onChanged();
            }
        }
    }

    final void notifyObservers(boolean connected) {
        for (var entry : observerLifecycles.entrySet()) {
            if (entry.getValue().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                entry.getKey().onConnectionChanged(connected);
            }
        }
    }

    abstract EntitlementState createEntitlement(boolean cached, String sku, String type);

    private void updateSkuLiveData(boolean cached, Set<String> skus, @BillingClient.SkuType String type) {
        for (String sku : skus) {
            EntitlementState entitlement = createEntitlement(cached, sku, type);

            EntitlementLiveData liveData = config.getLiveData(sku);
            // postEntitlement calls LiveData.setValue, so this must run on the main thread; every
            // configured SKU has live data because the builder creates it with the SKU.
            liveData.postEntitlement(entitlement);
        }
    }

    /**
     * Publishes fresh state for all in-app SKUs first, then all subscription SKUs.
     */
    final void refreshLiveData(boolean cached) {
        logger.debug("updateLiveData(cached={})", cached);
        updateSkuLiveData(cached, config.getInappSkus(), INAPP);
        updateSkuLiveData(cached, config.getSubSkus(), SUBS);
    }
}
